package com.ea.sdk;

/** SdkString
 * 
 * an SdkString is a light-weight alternative to a JAVA String
 * 
 * LIMITATIONS: the character count is held in a short
 * 
 * ENCODING: note that the internal representation of the SDKString is undefined, but that the 
 * SDK assumes it is broadly compatible with the ASCII 7-bit encoding of JAVA Strings.  All strings
 * will be converted to this encoding.  If a string is created with characters not representable with
 * this encoding, it decoding behavior is undefined (but will probably not crash)
 * 
 */
public class SdkString  
{
    // log prefix string (null, unless debug enabled)
    private static String logPrefix = null;
    
    static 
    {
        if ( SdkFlags.isDebugMode() ) logPrefix = "SDKString::";
    }

    // raw content of the string;
    // evaluation of its method & how item is interpreted is
    // based on encoding value stored in this.flags
    byte[] data;
    
    // the start position of the string within the buffer
    int offset; 
    
    // the number of CHARACTERS that the string represents (that is, data.length is probably greater, or significantly greater)
    short charCount;
    
    // sign bit is "mutable" flag; seven other bits hold the encoding flag
    // (encoding 0 is double-byte UCS, encoding 1 is single-byte ISO)
    byte flags;
    
    // basic character-based append will generate a byte buffer to hold decomposed digits
    // (and a reference will be maintained here for subsequent use)
    private byte[] digitBuffer;
    
    /** copyConverted()
     * 
     * method is used internally to perform a mem-copy ONLY if encodings match OR are compatible; if the source 
     * encoding is single byte (e.g. ASCII) but the target encoding is double-byte, each char is widened
     * to two bytes and any chars over 127 are decoded on the way
     * 
     * returns the byte-count of the copied data
     */
    private static int copyConverted( byte[] from, int fi, byte[] to, int to_offset /*to*/, short cnt, int srcEnc, int dstEnc )
    {
        // other than a verbatim copy, only copying single-byte (ISO) into double-byte (UCS) is supported
        if ( SdkFlags.isDebugMode() && srcEnc != dstEnc && srcEnc != 1 && dstEnc != 0 )
            GameUtils.log(
                    new StringBuffer( logPrefix ).append( "convertBytes::" )
                                .append( "method does not support copy from encoding: " ).append( srcEnc ).append( " to encoding: " ).append( dstEnc )
                                .append( "; please contact the SDK team as this scenario " ).append( "should be protected in all public methods!" )
                                .toString(), 4 );

        // count is the number of __BYTES__ that will be copied
        int count = ( dstEnc == 0 ) ? cnt << 1 : cnt;

        // IS THE BYTE-FOR-BYTE COPY (NO TRANSLATION) CASE
        if ( srcEnc == dstEnc || ( srcEnc == 1 && dstEnc != 0 ) )
            System.arraycopy( from, fi, to, to_offset, count );
        else
        {
            // NO, WIDEN THE ISO BYTES TO UCS (decoding chars over 127)
            for ( int i = fi; i < fi + cnt; i++ )
            {
                short c;
                if ( ( c = (short)( from[i] & 0xFF ) ) > 127 )
                    c = GameUtils.decodeChar( c );
                to[to_offset++] = (byte)( c >> 8 );
                to[to_offset++] = (byte)c;
            }
        }
        return count;
    }

    public SdkString()
    {
    }
    
    /** 
     * SDKString()
     * 
     * creates an SDKString instance based on the provided JAVA-String;
     * NOTE: JAVA String is compatible with default encoding and internal representation
     * of the SDK, that is why an encoding argument is not required
     */
    public SdkString(String str)
    {
        // strictly construct as ISO8859-1 (default-encoding)
        this.flags = (byte)1; // i.e. immutable, encoding is 7-bit-ASCII
        
        // byte-range is equivalent to character length
        // so, if the JAVA String CONTAINS NON-ASCII VALUES: THE IMPL IS UNDEFINED 
        offset = 0;
        charCount = (short)str.length();
        data = new byte[charCount];

        for ( int i = 0; i < charCount; i++ )
        {
            data[i] = (byte)str.charAt( i );
            
            if (str.charAt(i)>127 && SdkFlags.isDebugMode() )
                GameUtils.log(new StringBuffer(logPrefix).
                        append( "constructor::char: " ).
                        append( str.charAt(i) ).
                        append( " at index: " ).
                        append( i ).
                        append( " of String: " ).
                        append( str ).
                        append( " is above ASCII range, it's representation is undefined!" ).
                        toString(), 3);
        }
    
    }
    
    /**
     * SDKString()
     * 
     * creates an empty ("buffer") SDKString of a specific capacity
     */
    public SdkString(int strbuf_size, int encoding)
    {
        if (SdkFlags.isDebugMode())
            GameUtils.log( new StringBuffer(logPrefix).
                    append( "constructor::" ).
                    append( "creating an empty SDKString for use as a buffer w/ capacity: " ).
                    append( strbuf_size ).
                    append( " ,encoding: " ).
                    append( encoding ).
                    toString(), 1   );
        
        // create a vacant string w/ the specified encoding
        // and a data buffer of the specified size
        flags = (byte) ((1<<7) | encoding);
        data = new byte[ (encoding == 0) ? strbuf_size << 1 : strbuf_size ];
        offset = 0;
        charCount = 0;
    }
    
    /** 
     * isMutable()
     * 
     * Mutability is indicated by the high bit of flags
     */
    public boolean isMutable()
    {
        if ( (this.flags & 0xFF80)!=0)
            return true;
        return false;
    }
    
    /** 
     * append()
     * 
     * Appends the given string to the string (if this string is mutable);
     * an immutable string returns the concatenation instead
     */
    public SdkString append(SdkString str)
    {
        if (SdkFlags.isDebugMode())
            GameUtils.log( new StringBuffer(logPrefix).
                    append( "append::" ).
                    append( "appending str: " ).
                    append( str.toString() ).
                    append( " onto this: " ).
                    append( this.toString() ).
                    toString(), 1   );
        
        // ensure object is MUTABLE (BY-STRING-TYPE)
        if (!isMutable() )
        {
            if (SdkFlags.isDebugMode())
                GameUtils.log( new StringBuffer(logPrefix).
                        append( "append::" ).
                        append( "this is not a mutable SDKString, cannot append. " ).
                        append( "To create a mutable (buffer) SDKString, use SDKString(int,int)" ).
                        toString(), 4   );
            return concat( str );
        }
        
        // ensure string-encodings are compatible
        // (for now we can convert ascii to double-byte; not the reverse)
        byte dst_encoding = (byte)getEncoding();
        byte other_encoding;
        if ( (other_encoding = (byte)str.getEncoding()) != dst_encoding && other_encoding != 1 && dst_encoding != 0 )
        {
            if (SdkFlags.isDebugMode())
                GameUtils.log( new StringBuffer(logPrefix).
                        append( "append::" ).
                        append( "unable to append SDKString w/ encoding: " ).
                        append( other_encoding ).
                        append( " onto SDKString w/ encoding: " ).
                        append( dst_encoding ).
                        toString(), 4   );
            return this;
        }
        
        // now find the FURTHEST INDEX within the string-buffer at which there is data
        int furthest_byte_index = offset + ( ( dst_encoding == 0 ) ? charCount << 1 : charCount );

        if (SdkFlags.isDebugMode())
        {
            // NOTE: this covers case of a 16-bit ucs string containing ascii data as well
            int bytes_per_char = ( dst_encoding == 0 ) ? 2 : 1;
            
            // ensure we are not about to write beyond the end of the buffer
            int copy_byte_size = str.charCount * bytes_per_char;
            if ( furthest_byte_index + copy_byte_size > data.length )
                GameUtils.log( new StringBuffer(logPrefix).
                        append( "append::" ).
                        append( "buffer overflow; " ).
                        append( "this buffer has size(bytes): " ).
                        append( data.length ).
                        append( " , and contained: " ).
                        append( furthest_byte_index ).
                        append( " bytes prior" ).
                        append( " to appending str: " ).
                        append( str.toString() ).
                        append( " containing " ).
                        append( copy_byte_size ).
                        append( " bytes" ).
                        toString(), 4 );
        }
        
        // copy the data (to ensure compatibility of encoding & byte-size)
        copyConverted( str.data, str.offset, data, furthest_byte_index, str.charCount, other_encoding, dst_encoding );
        
        // increment the charactercount to reflect the additions
        charCount += str.charCount;
        return this;
    }
    
    /** 
     * append()
     * 
     * Appends the given JAVA string to the string (if this string is mutable)
     *  
     * (NOTE: this method will copy the contents of the JAVA string into the internal representation
     * of the SDKString, which we will assume is compatible w/ ASCII)
     */
    public SdkString appendJavaString(String str)
    {        
        if (SdkFlags.isDebugMode())
            GameUtils.log( new StringBuffer(logPrefix).
                    append( "append::" ).
                    append( "appending JAVA str: " ).
                    append( str ).
                    append( " onto this: " ).
                    append( this.toString() ).
                    toString(), 1   );
        
        // is the object mutable?
        if (!isMutable() )
        {
            if (SdkFlags.isDebugMode())
                GameUtils.log( new StringBuffer(logPrefix).
                        append( "append::" ).
                        append( "append called on an immutable SDKString" ).toString(), 4  );
            return this;
        }
        
        short start = charCount;
        charCount += str.length();       
        for(int i=0;i<str.length();i++)
        {
            setCharAt(start+i,str.charAt(i));
        }
        return this;
    }
    
    /** 
     * append()
     * 
     * Appends the given JAVA string in place if this string is mutable;
     * otherwise returns the concatenation
     */
    public SdkString append( String str )
    {
        if ( !isMutable() )
            return concatJavaString( str );
        return appendJavaString( str );
    }

    /** 
     * append()
     * 
     * Appends the decimal digits of the given integer in place if this string is mutable;
     * otherwise returns the concatenation
     */
    public SdkString append( int i_numeric )
    {
        if ( !isMutable() )
            return concatInt( i_numeric );
        return appendInt( i_numeric );
    }

    /** 
     * append()
     * 
     * Appends the decimal digits of the given signed integer to the string
     */
    public SdkString appendInt( int i_numeric )
    {
        if (SdkFlags.isDebugMode())
            GameUtils.log( new StringBuffer(logPrefix).
                    append( "append::" ).
                    append( "appending int: " ).
                    append( i_numeric ).
                    append( " onto this: " ).
                    append( this.toString() ).
                    toString(), 1   );
        
        // is the object mutable?
        if (!isMutable() )
        {
            if (SdkFlags.isDebugMode())
                GameUtils.log( new StringBuffer(logPrefix).
                        append( "append::" ).
                        append( "append called on an immutable SDKString" ).toString(), 4  );
            return this;
        }
        
        // generate (or get) the ongoing digit-buffer (10 digits plus sign)
        byte[] digits = digitBuffer != null ? digitBuffer : (digitBuffer = new byte[11]);

        // if value is signed (negative) create unsigned value
        // (for conversion into digits) -- make it POSITIVE
        long value = i_numeric;
        if ( i_numeric<0)
            value = -value;

        // add unsigned digits from end to beginning
        int first_non_zero = 10;
        for( int ind = 10; ind >= 0; ind-- )
        {
            digits[ind] = (byte)(0x30 | (value % 10)); // use 0x30 to explicitly create ASCII digits (instead of relying on underlying encoding under 127)
            value /= 10;
            if ( digits[ind]!=0x30)
            {
                first_non_zero = ind;
            }

        }

        // if the value is negative, there needs to be a negative sign
        // and that is written one digit to the left of the first non-zero digit
        if (i_numeric<0)
        {
            first_non_zero--;
            digits[first_non_zero] = (byte)'-';
        }
        
        // describe the remainder of digits to use; they will all be ascii-numerics
        short length_of_stack = (short) (11 - first_non_zero);       
        
        byte enc_dst = (byte)getEncoding(); 
        int base = offset;
        int boffset = enc_dst==0 ? charCount<<1 : charCount; // get total bytes copied for this buffer instance
        copyConverted(digits, first_non_zero, this.data, base + boffset , length_of_stack, 1, enc_dst);
        
        // increment the number of chars stored in this instance
        charCount += length_of_stack;
        return this;
    }

    /** 
     * setCharAt()
     * 
     * Sets the character at the given location in this string to a new value (can only be called on a 
     * mutable string)
     */
    public void setCharAt(int i, char ch)
    {
        // is the object mutable?
        if (!isMutable() )
        {
            if (SdkFlags.isDebugMode())
                GameUtils.log( new StringBuffer(logPrefix).
                        append( "setCharAt::" ).
                        append( "this method cannot be called on an immutable" ).
                        append( "SDKString.  To create a mutable (buffer) SDKString, use SDKString(int,int)" ).
                        toString(), 4  );
            return;
        }
        
        if (SdkFlags.isDebugMode())
        {
            GameUtils.log( new StringBuffer(logPrefix).
                    append( "setCharAt::" ).
                    append( "setting the char at index: " ).
                    append( i ).
                    append( " of SDKString (mutable): " ).append( this.toString() ).
                    append( " to: " ).
                    append( ch ).
                    toString(), 1  );
            
if (i >= length() || i < 0)
    GameUtils.log( new StringBuffer(logPrefix).
            append( "setCharAt::" ).
            append( "index out of bounds: " ).
            append( i ).
            append( " , this.length(): " ).
            append( length() ).
            toString(), 4 );
        }
        
        // get the encoding
        byte encoding_value = (byte) getEncoding();

        // encode the character
        short c = (short) ch;
        if (c > 127 && encoding_value != 0 )
            c = (short) GameUtils.encodeChar(c);
        
        // WRITE THE DATA (converting to double-byte if necessary)
        int data_index = offset + ( ( encoding_value == 0 ) ? i << 1 : i );
        if ( encoding_value == 0 )
            data[data_index++] = (byte) (c >> 8);
        data[data_index] = (byte) c;
    }

    /** 
     * charAt()
     * 
     * Returns the character at the given index
     */
    public char charAt(int i)
    {
        short c;
        if ( ( c = rawCharAt(i) ) > 127 && getEncoding() != 0 )
            return (char) GameUtils.decodeChar( c );
        return (char) c;
    }
    
    /** 
     * rawCharAt()
     * 
     * Returns the internal-representational characcter at the given location in this string
     */
    final short rawCharAt( int i )
    {
        short c;
        if ( getEncoding() == 0 )
        {
            int data_index = offset + ( i << 1 );
            c = (short) ( ( ( ((int)data[data_index]) & 0xFF ) << 8 ) | ( ((int)data[data_index+1]) & 0xFF ) );
        }
        else
        {
            c = (short) ( ((int)data[offset+i]) & 0xFF );
        }
        return c;
    }

    /** 
     * format()
     * 
     * Replaces each \N token (N from '0' to 'Z') with replacements[N - '0'];
     * a doubled \ keeps a single \
     */
    public SdkString format(SdkString[] replacements)
    {        
        // create the return string (immutable)
        byte encoding = (byte) ( this.flags & 0x7F );
        SdkString s;
        (s=new SdkString()).flags = encoding;
        s.offset=0;
        
        // size the buffer for this string plus each replacement, less its 2-char token
        int extra_length = 0;
        for( int i = 0; i < replacements.length; i++ )
        {
            if ( replacements[i] != null ) 
            {
                extra_length += replacements[i].length()-2;
                
                // if the replacement string has an incompatible encoding
                // widen the result to UCS
                byte enc_other;
                if (((enc_other= (byte)( replacements[i].flags & 0x7F )) != s.flags && enc_other!=1))
                    s.flags = 0;
            }
        }
        
        // get the shift-factor based on the eventual encoding width of the string
        int shift_factor = s.flags==0 ? 1 : 0;
        
        // create the buffer
        s.data = new byte[((extra_length <= 0) ? this.charCount : this.charCount+extra_length)<<shift_factor];

        int write_head = 0;
        int span_start = 0;

        for( int i = 0; i < charCount; i++ )
        {
            // do easy check first; only look for \ (92 in ASCII)
            // (this is a general derivation of rawCharAt() uniquely tuned to the needs of this method)
            short c;
            if ( encoding == 0 )
            {
                int data_index = offset + ( i << 1 );
                c = (short) ( ( ( ((int)data[data_index]) & 0xFF ) << 8 ) | ( ((int)data[data_index+1]) & 0xFF ) );
            }
            else
            {
                c = (short) ( ((int)data[offset+i]) & 0xFF );
            }

            if ( c == 92 /*'\\'*/ )
            {
                // copy the span before the \ (AND IF NECESSARY REALLOC ...
                // REMEMBER THAT SPAN STARTS AT PREVIOUS TOKEN AND ENDS CURRENT TOKEN-1
                short span_len = (short) (i-span_start);
    
                if ( write_head + (span_len<<shift_factor) > s.data.length )
                {
                    byte[] temp = new byte[ write_head + (span_len<<shift_factor) ];
                    System.arraycopy( s.data, 0, temp, 0, write_head );
                    s.data = temp;
                }
                
                // account for the addition of the double-byte chacaracters
                write_head += copyConverted( this.data, offset + ( span_start<<( encoding == 0 ? 1 : 0 ) ), s.data, write_head, (short)span_len, encoding, s.flags );

                // the next span starts at the \ unless a token follows;
                // INC i -> read next char
                span_start = i++;
                if ( i < charCount )
                {
                    int data_index = offset + ( ( encoding == 0 ) ? i << 1 : i );
                    
                    // READ A C AT THE CURRENT INDEX
                    short c2;
                    if ( encoding == 0 )
                    {
                        c2 = (short) ( ( ( ((int)data[data_index]) & 0xFF ) << 8 ) | ( ((int)data[data_index+1]) & 0xFF ) );
                    }
                    else
                    {
                        c2 = (short) ( ((int)data[data_index]) & 0xFF );
                    }
                    
                    // ... and look for \\ token
                    if ( c2 == 92 /*'\\'*/ )
                    {
                        // keep a single \ at the start of the next span
                        span_start = i;
                    }
                    // valid token is any char from '0' up to "Z"
                    else if ( c2 >= 0x30 && c2 <= '['-1 )
                    {
                        // user must pass an array of replacement strings (filled with nulls if necessary
                        short zerochar = 0x30;
                        short index_token = (short) (c2-zerochar);
                        
                        if ( SdkFlags.isDebugMode() )
                        {
                            if ( index_token < 0 || index_token >= replacements.length || replacements[index_token] == null )
                                GameUtils.log( new StringBuffer(logPrefix).
                                        append( "replace::" ).
                                        append( "replacement string missing: SDKString repl[" ).
                                        append( index_token ).
                                        append( "]; it is" ).
                                        append( " needed to replace: " ).
                                        append( this.toString() ).
                                        toString(), 4 );
                        }
                                                
                        // a missing replacement leaves the token in place
                        if ( index_token >= replacements.length || replacements[index_token] == null )
                            continue;

                        // grow the buffer if the replacement won't fit
                        if ( write_head + (replacements[index_token].charCount<<shift_factor) > s.data.length )
                        {
                            byte[] temp = new byte[ write_head + (replacements[index_token].charCount<<shift_factor) ];
                            System.arraycopy( s.data, 0, temp, 0, write_head );
                            s.data = temp;
                        }
                        
                        // account for the addition of the double-byte chacaracters
                        write_head += copyConverted( replacements[index_token].data, replacements[index_token].offset, s.data, write_head, replacements[index_token].charCount, (byte)( replacements[index_token].flags & 0x7F ), s.flags );
                        
                        // the next span starts after the token
                        span_start = i+1;
                    }
                }
            }
        }
        
        // last process any left-over data & transfer to the retStr to the end of this string
        short lastSpanLen = (short) (this.charCount-span_start);
        
        // check storage;
        if ( write_head + (lastSpanLen<<shift_factor) > s.data.length )
        {
            byte[] temp = new byte[ write_head + (lastSpanLen<<shift_factor) ];
            System.arraycopy( s.data, 0, temp, 0, write_head );
            
            // transfer ownership of the data to the new buffer
            s.data = temp;
        }
        
        int returned_data_length = write_head;
        returned_data_length += copyConverted( this.data, offset + ( span_start<<( encoding == 0 ? 1 : 0 ) ), 
                                               s.data, 
                                               write_head, (short)lastSpanLen, 
                                               encoding, s.flags );
        
        // trim
        if ( returned_data_length < s.data.length )
        {
            byte[] temp = new byte[ returned_data_length  ];
            System.arraycopy( s.data, 0, temp, 0, returned_data_length  );
            s.data = temp;
        }
        
        s.charCount=(short) (returned_data_length>>shift_factor);
        
        // return the copied segment
        return s;
    }

    /** 
     * concat()
     * 
     * Concatenates this string with another string into a new string
     */
    public SdkString concat(SdkString str)
    {        
        if (SdkFlags.isDebugMode())
            GameUtils.log( new StringBuffer(logPrefix).
                    append( "concat::" ).
                    append( "concatenating '" ).append( str.toString() ).
                    append( "' onto '" ).append( this.toString() ).append("'").
                    toString(), 1  );
        
        // look at the encodings
        byte dst_encoding = (byte) getEncoding();
        byte src_encoding = (byte) str.getEncoding();
        
        // create the concatenation string
        SdkString s;
        (s=new SdkString()).charCount = (short) (this.charCount+str.charCount);
        s.offset=0;
        
        // keep this string's encoding unless the other string's encoding is incompatible, then use UCS
        if ( (dst_encoding != src_encoding && src_encoding != 1 ) ) 
            s.flags=0;
        else
            s.flags=dst_encoding;
        
        // create buffer
        s.data = new byte[ s.flags==0 ? ((int)s.charCount)<<1 : (int)s.charCount];
        
        int bidx=0;
        bidx += copyConverted( this.data, offset, s.data, 0, this.charCount, dst_encoding, s.flags );
        bidx += copyConverted( str.data, str.offset, s.data, bidx, str.charCount, src_encoding, s.flags );
        return s;
    }

    /** 
     * toString()
     * 
     * Returns a JAVA string based on the characters contents of this SDKString 
     */
    public String toString()
    {
        // use the JAVA StringBuffer to create a string
        StringBuffer sb = new StringBuffer( charCount );
        for( int i = 0; i < charCount; i++ )
            sb.append( charAt(i) );
        return sb.toString();
    }

    /** 
     * capacity()
     * 
     * Returns the number of characters the data buffer can hold
     */
    public int capacity()
    {
        return (getEncoding() == 0 ? ( data.length >> 1 ) : data.length);
    }

    /** 
     * length()
     * 
     * Returns the length of this string (as a set of CHARACTERS (not neccisarily as a 1:1 byte-to-character mapping)
     */
    public int length()
    {
        return charCount;
    }
    
    /** 
     * getEncoding()
     * 
     * Returns the encoding (0 is UCS, 1 is ISO)
     */
    public int getEncoding()
    {
        return ((int)flags) & 0x7F; // cannot be negative // not mutable flag
    }


    /**
     * concatInt()
     * 
     * Converts the int-value into an SDKString and calls concat
     */
    public SdkString concatInt( int i_concat_value )
    {
        SdkString str = new SdkString( String.valueOf( i_concat_value ) );
        return this.concat( str );
    }

    /**
     * concatJavaString()
     * 
     * Converts the JAVA String param into an SDKString
     * (assuming ascii values in 7-bits) and calls concat
     */
    public SdkString concatJavaString( String str )
    {
        SdkString sstr = new SdkString( str );
        return this.concat( sstr );
    }
    

    /**
     * concat()
     * 
     * Concatenates this string with the JAVA String param into a new string
     */
    public SdkString concat( String str )
    {
        return concatJavaString( str );
    }

    /**
     * formatSingle()
     * 
     * alternate to format() when there is only one replacement string 
     */
    public SdkString formatSingle( SdkString replacement_string )
    {
        SdkString arr[] = { replacement_string };
        return format(arr);
    }
    
    /**
     * setLength()
     * 
     * This method sets the length of this SdkString
     * NOTE: can only be performed on a mutable SDKString instance
     * NOTE: the length argument should not be larger than the capacity of the buffer
     */
    public void setLength( int length )
    {
        // is the object mutable?
        if (!isMutable() )
        {
            if (SdkFlags.isDebugMode())
                GameUtils.log( new StringBuffer(logPrefix).
                        append( "setLength::" ).
                        append( "this method cannot be called on an immutable" ).
                        append( "SDKString.  To create a mutable (buffer) SDKString, use SDKString(int,int)" ).
                        toString(), 4  );
            return;
        }
        
        if (SdkFlags.isDebugMode())
        {
            GameUtils.log( new StringBuffer(logPrefix).
                    append( "setLength::" ).
                    append( "setting the length of SDKString (mutable): " ).
                    append( this.toString() ).
                    append( " to: " ).
                    append( length ).
                    toString(), 1  );
            
            if ( length > capacity() || length < 0)
            {
                GameUtils.log( new StringBuffer(logPrefix).
                        append( "setLength::" ).
                        append( "the specified length is out of bounds, capacity: " ).
                        append( capacity() ).
                        toString(), 4 );
            }
        }
        
        charCount = (short)length;
    }

    
}

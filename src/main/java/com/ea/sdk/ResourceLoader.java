package com.ea.sdk;

public interface ResourceLoader
{
	/** Load the resource with the given resource id
	    and return it as a byte-array.
	*/
	public byte[] loadResource( int resourceid );
}

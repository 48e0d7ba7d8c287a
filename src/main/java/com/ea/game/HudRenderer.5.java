package com.ea.game;

import com.ea.sdk.FontUtil;
import com.ea.sdk.Graphics;
import com.ea.sdk.MutableText;

public class HudRenderer implements LayoutConstants {
	static int activeSlot = 0;
	public static int animFrame;
	public static int this_mode;
	public static int cursor2 = 0;
	public static int subMenuState = 0;
	public static int buildingType = 0;
	public static int subMenuMode = 0;
	public static int selectedTab = 0;
	// per tab and building type: -3, -2 or a progress value
	public static int[][] tabStates;
	// item ids per faction, tab and building type
	public static int[][][] itemIds = { { { -1, -1 }, { 5, 16 }, { 4, 15 }, { 3, 14 }, { 2, 13 }, { 1, 12 } },
			{ { -1, -1 }, { 10, 21 }, { 9, 20 }, { 8, 19 }, { 7, 18 }, { 6, 17 } } };
	// horizontal scroll position of text that does not fit
	public static int scrollOffset = 0;
	public static byte[] byteFlags = new byte[2];

	// draws the build panel with its texts, costs and icons
	public static void drawPanel(Graphics g) {
		int affordable = 1;
		int slot = -1;
		int textHeight = 0;
		int inProgress = -1;
		int cost = 0;
		MutableText text = new MutableText("");
		MutableText noBuffer = null;
		// cursor2 % 5 is 0..4 for non-negative cursor2, so tab is 1..5 here, e.g. 7 gives 3. Only
		// the base panel takes tab from selectedTab, which may be 0.
		int tab = 5 - cursor2 % 5;
		if(subMenuState == 0 && subMenuMode == 0){
			textHeight = 0;
			tab = selectedTab;
		} else {
			if(buildingType == 0) {
				text = FontUtil.loadString(776, text);
			} else {
				text = FontUtil.loadString(775, text);
			}
			GameMenu.wrappedLines = FontUtil.wrapText(text, GameMenu.wrappedLines, 215, (short) 124);
			FontUtil.drawWrapped(text, GameMenu.wrappedLines, 1, GameMenu.wrappedLines[0], LayoutConstants.centerX, 110, 0);
			textHeight = GameMenu.wrappedLines[0];
			textHeight *= FontUtil.lineHeight();
			textHeight += FontUtil.lineHeight() >> 1;
		}
		if(subMenuState != 0 || subMenuMode != 0)
			slot = cursor2;
		// Offset into the string table: +5 for building type 1, +20 for faction 1, so 0, 5, 20 or
		// 25.
		int textOffset = 0;
		if(buildingType == 1)
			textOffset += 5;
		if(World.faction == 1)
			textOffset += 20;
		FontUtil.setFont(GameApp.resourceHandles[0]);
		// slot stays -1 on the base panel, and Java's % keeps the sign, so slot % 5 is -1 there.
		// Example: slot 7, buildingType 1, faction 1 gives 781 + 2 + 25 = 808.
		int titleId = 781 + (slot % 5) + textOffset;
		MutableText message;
		if(tab == 0){
			message = FontUtil.loadString(742 + buildingType, text);
			if(buildingType == 0)
				cost = 1000;
			else
				cost = 3500;
		} else {
			World.getCost(itemIds[World.faction][tab][buildingType], 0);
			message = FontUtil.loadString(titleId, text);
		}
		drawInfoPanel(g, message);
		Sprite sprite;
		if(World.faction == 0)
			sprite = SpriteLoader.sprites[38];
		else
			sprite = SpriteLoader.sprites[21];
		int palette;
		// Each branch sets palette (2 locked or unavailable, 1 buildable or in progress, 0
		// otherwise) and, in two branches, clears affordable. Later drawing relies on both.
		if(subMenuState == 0 && subMenuMode == 0){
			if(tabStates[tab][buildingType] == -3){
				palette = 2;
				message = FontUtil.loadString(863, message);
				drawPanelFrame(g, 1);
				FontUtil.setFont(GameApp.resourceHandles[1]);
				affordable = 0;
				g.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.lineHeight() + 4);
				if(FontUtil.textWidth(message) > 170)
					FontUtil.drawText(message, LayoutConstants.subtitleY + 170 - scrollOffset % (FontUtil.textWidth(message) + 170), 272, 0);
				else
					FontUtil.drawText(message, LayoutConstants.subtitleY + 85, 272, 1);
			} else
				if(tabStates[tab][buildingType] == -2 && World.rank < buildingType){
					palette = 2;
					MutableText prefix = FontUtil.loadString(98, message);
					MutableText suffix = FontUtil.loadString(859, noBuffer);
					message = prefix.append(suffix);
					MutableText levelText = new MutableText("");
					levelText = levelText.appendNumber(buildingType + 1);
					message = message.append(levelText);
					drawPanelFrame(g, 1);
					FontUtil.setFont(GameApp.resourceHandles[1]);
					affordable = 0;
					g.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.lineHeight() + 4);
					if(FontUtil.textWidth(message) > 170)
						FontUtil.drawText(message, LayoutConstants.subtitleY + 170 - scrollOffset % (FontUtil.textWidth(message) + 170), 272, 0);
					else
						FontUtil.drawText(message, LayoutConstants.subtitleY + 85, 272, 1);
				} else
					if(tabStates[tab][buildingType] == -2){
						palette = 1;
						drawPanelFrame(g, 1);
						if(buildingType == 0)
							cost = 1000;
						else
							cost = 3500;
						// An unaffordable amount is drawn in the second font and clears
						// affordable, which hides the hint at line 276.
						if(cost > World.money){
							FontUtil.setFont(GameApp.resourceHandles[1]);
							affordable = 0;
						} else
							FontUtil.setFont(GameApp.resourceHandles[0]);
						SpriteLoader.sprites[9].drawFrame(96, 190, 272, 0);
						MathUtil.drawNumber(cost, 210, 272, 0);
						// cost is reused for the materials amount and is reset to the full money
						// cost below before the bar uses it.
						if(buildingType == 0)
							cost = 3;
						else
							cost = 5;
						if(cost > World.materials){
							FontUtil.setFont(GameApp.resourceHandles[1]);
							affordable = 0;
						} else
							FontUtil.setFont(GameApp.resourceHandles[0]);
						SpriteLoader.sprites[9].drawFrame(103, 267, 274, 0);
						MathUtil.drawNumber(cost, 287, 272, 0);
					} else
						if(tabStates[tab][buildingType] > -1){
							palette = 1;
							inProgress = 0;
							message = FontUtil.loadString(862, message);
							drawPanelFrame(g, 1);
							FontUtil.setFont(GameApp.resourceHandles[0]);
							g.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.lineHeight() + 4);
							if(FontUtil.textWidth(message) > 170)
								FontUtil.drawText(message, LayoutConstants.subtitleY + 170 - scrollOffset % (FontUtil.textWidth(message) + 170), 272, 0);
							else
								FontUtil.drawText(message, LayoutConstants.subtitleY + 85, 272, 1);
						} else{
							palette = 0;
							message = FontUtil.loadString(861, message);
							drawPanelFrame(g, 1);

							FontUtil.setFont(GameApp.resourceHandles[0]);
							g.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.lineHeight() + 4);
							if(FontUtil.textWidth(message) > 170)
								FontUtil.drawText(message, LayoutConstants.subtitleY + 170 - scrollOffset % (FontUtil.textWidth(message) + 170), 272, 0);
							else
								FontUtil.drawText(message, LayoutConstants.subtitleY + 85, 272, 1);
						}
		} else
			if(tabStates[tab][buildingType] == -3){
				palette = 2;
				message = FontUtil.loadString(863, message);
				drawPanelFrame(g, 1);
				FontUtil.setFont(GameApp.resourceHandles[1]);
				affordable = 0;

				g.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.lineHeight() + 4);
				if(FontUtil.textWidth(message) > 170)
					FontUtil.drawText(message, LayoutConstants.subtitleY + 170 - scrollOffset % (FontUtil.textWidth(message) + 170), 272, 0);
				else
					FontUtil.drawText(message, LayoutConstants.subtitleY + 85, 272, 1);
			} else
				if(tabStates[tab][buildingType] == -2 && World.rank < buildingType + 1){
					palette = 2;
					MutableText prefix = FontUtil.loadString(98, message);
					MutableText suffix = FontUtil.loadString(859, noBuffer);
					message = prefix.append(suffix);
					MutableText levelText = new MutableText("");
					levelText = levelText.appendNumber(buildingType + 2);
					message = message.append(levelText);
					drawPanelFrame(g, 1);

					FontUtil.setFont(GameApp.resourceHandles[1]);
					affordable = 0;
					g.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.lineHeight() + 4);
					if(FontUtil.textWidth(message) > 170)
						FontUtil.drawText(message, LayoutConstants.subtitleY + 170 - scrollOffset % (FontUtil.textWidth(message) + 170), 272, 0);
					else
						FontUtil.drawText(message, LayoutConstants.subtitleY + 85, 272, 1);
				} else
					if(tabStates[tab][buildingType] == -2){
						palette = 1;
						int needed = World.getCost(itemIds[World.faction][tab][buildingType], 0);
						drawPanelFrame(g, 1);
						if(needed > World.money){
							FontUtil.setFont(GameApp.resourceHandles[1]);
							affordable = 0;
						} else
							FontUtil.setFont(GameApp.resourceHandles[0]);
						SpriteLoader.sprites[9].drawFrame(96, 190, 272, 0);
						MathUtil.drawNumber(needed, 210, 272, 0);
						needed = World.getCost(itemIds[World.faction][tab][buildingType], 1);
						if(needed > World.materials){
							FontUtil.setFont(GameApp.resourceHandles[1]);
							affordable = 0;
						} else
							FontUtil.setFont(GameApp.resourceHandles[0]);
						SpriteLoader.sprites[9].drawFrame(103, 267, 274, 0);
						MathUtil.drawNumber(needed, 287, 272, 0);
					} else
						if(tabStates[tab][buildingType] > -1){
							palette = 1;
							inProgress = 0;
							message = FontUtil.loadString(862, message);
							drawPanelFrame(g, 1);
							FontUtil.setFont(GameApp.resourceHandles[0]);
							g.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.lineHeight() + 4);
							if(FontUtil.textWidth(message) > 170)
								FontUtil.drawText(message, LayoutConstants.subtitleY + 170 - scrollOffset % (FontUtil.textWidth(message) + 170), 272, 0);
							else
								FontUtil.drawText(message, LayoutConstants.subtitleY + 85, 272, 1);
						} else{
							palette = 0;
							message = FontUtil.loadString(861, message);
							drawPanelFrame(g, 1);
							FontUtil.setFont(GameApp.resourceHandles[0]);
							g.setClip(LayoutConstants.subtitleY, 270, 174, FontUtil.lineHeight() + 4);
							if(FontUtil.textWidth(message) > 170)
								FontUtil.drawText(message, LayoutConstants.subtitleY + 170 - scrollOffset % (FontUtil.textWidth(message) + 170), 272, 0);
							else
								FontUtil.drawText(message, LayoutConstants.subtitleY + 85, 272, 1);
						}
		// Resets the clip left by the subtitle box so the icons below are not cut off.
		g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
		// full cost, used to scale the progress bar
		if(tab == 0)
			if(buildingType == 0)
				cost = 1000;
			else
				cost = 3500;
		else
			cost = World.getCost(itemIds[World.faction][tab][buildingType], 0);
		sprite.setPalette(palette);
		if(tab == 0 && subMenuMode == 0){
			if(inProgress != -1){
				sprite.setPalette(1);
				sprite.drawFrame(13 + buildingType, 120, 145, 0);
				sprite.setPalette(0);
				// The icon is drawn first with palette 1, then redrawn with palette 0 clipped to
				// 37 - 27 * progress / cost pixels. Example: progress 500 of cost 1000 gives 27 -
				// 13 + 10 = 24. cost must be non-zero here or the division throws.
				g.setClip(102, 127, 27 - 27 * tabStates[tab][buildingType] / cost + 10, 37);
				sprite.drawFrame(13 + buildingType, 120, 145, 0);
				g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
			}
			else
				sprite.drawFrame(13 + buildingType, 120, 145, 0);
		}
		else{
			if(inProgress != -1){
				sprite.setPalette(1);
				sprite.drawFrame(slot % 5 + 41 + buildingType * 5, 150, 145, 0);
				sprite.setPalette(0);
				g.setClip(132, 127, 27 - 27 * tabStates[tab][buildingType] / cost + 10, 37);
				sprite.drawFrame(slot % 5 + 41 + buildingType * 5, 150, 145, 0);
				g.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
			} else
				sprite.drawFrame(slot % 5 + 41 + buildingType * 5, 150, 145, 0);
			sprite.setPalette(0);
			// Sub-menu items also draw a second frame chosen by slot alone, left of the item icon.
			sprite.drawFrame(slot % 5 + 15, 90, 145, 0);
		}
		FontUtil.setFont(GameApp.resourceHandles[0]);
		MutableText info = FontUtil.loadString(780, message);
		if(subMenuState != 0 || subMenuMode != 0)
			info = info.append(FontUtil.loadString(791 + (slot % 5) + textOffset, noBuffer));
		else
			info = info.append(FontUtil.loadString(857 + buildingType, noBuffer));

		GameMenu.wrappedLines = FontUtil.wrapText(info, GameMenu.wrappedLines, 215, (short) 124);

		FontUtil.drawWrapped(info, GameMenu.wrappedLines, 1, GameMenu.wrappedLines[0], LayoutConstants.centerX, 110, 0);
		// The hint appears only for a type that is unlocked, has state -2 and passed both cost
		// checks above.
		if((World.rank > buildingType || World.rank == buildingType && subMenuState == 0 && subMenuMode == 0) && tabStates[tab][buildingType] == -2 && affordable == 1){
			// blinking hint
			if(GameApp.frameCounter % 3 == 0)
				FontUtil.setFont(GameApp.resourceHandles[1]);
			else
				FontUtil.setFont(GameApp.resourceHandles[0]);
			int moneyNeeded = 0;
			int materialsNeeded = 0;
			if(subMenuState != 0 || subMenuMode != 0)
			{
				moneyNeeded = World.getCost(itemIds[World.faction][tab][buildingType], 0);
				materialsNeeded = World.getCost(itemIds[World.faction][tab][buildingType], 1);
			} else
			{
				if(buildingType == 0)
				{
					moneyNeeded = 1000;
					materialsNeeded = 3;
				} else
				{
					moneyNeeded = 3500;
					materialsNeeded = 5;
				}
			}
			if(moneyNeeded <= World.money && materialsNeeded <= World.materials)
			{
				FontUtil.drawText(FontUtil.loadString(821, MathUtil.tempText), LayoutConstants.midX, 235, 1);
			} else
			{
				FontUtil.drawText(FontUtil.loadString(822, MathUtil.tempText), LayoutConstants.midX, 235, 1);
			}
		}
		if(info != null)
			info = null;
		// noBuffer is reused here to hold the prompt text.
		noBuffer = FontUtil.loadString(4, GameApp.textBuffer);
		drawPrompt(noBuffer, true, 0, true, true, 0);
	}

	/**
	 * Steps the animation one frame per call. animFrame cycles through 0..7, and activeSlot counts
	 * down to 0 and never goes below it.
	 */
	private static void advanceAnimation() {
		animFrame++;
		animFrame %= 8;
		this_mode = 1;
		if (activeSlot > 0)
		{
			activeSlot--;
		}
	}
}

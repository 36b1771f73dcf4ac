/*
 * Points Iconify at the app's icon font asset and maps its glyphs to the GGIcons values.
 */
package com.vellevo.ggmobile.utils;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Icon font descriptor for the app's icons.
 */
public class VellevoFontModule implements IconFontDescriptor {

	@Override
	public String ttfFileName() {
		return "fonts/FontAwesome5Pro-Regular.otf";
	}

	@Override
	public Icon[] characters() {
		return GGIcons.values();
	}
}

package com.zaltazo.aws_script;

import org.mozilla.javascript.WrapFactory;

/**
 * WrapFactory installed by main: Java strings, numbers and booleans returned to scripts
 * become plain JS values instead of wrapped Java objects.
 */
public class EnhancedWrapFactory extends WrapFactory {

	public EnhancedWrapFactory() {
		// Java strings, numbers and booleans reach scripts as JS primitives, so typeof gives
		// 'string' and 'number'.
		setJavaPrimitiveWrap(false);
	}
}

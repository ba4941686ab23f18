/*
 * Stand-in for the T store sample's converter factory: hands out the Gson-based Converter.
 */
package com.skplanet.dev.guide.helper;

public class ConverterFactory {
    private static final Converter CONVERTER = new Converter();

    public static Converter getConverter() {
        return CONVERTER;
    }
}

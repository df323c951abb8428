/*
 * Formats a balance with a fixed count of decimals through DecimalFormat, returning just "0" for
 * zero.
 */
package com.xiaomi.wifichain.block;

import java.text.DecimalFormat;

public class CountFormatter {


    public static String formatCount(double count, int decimalPlaces){
        StringBuilder builder = new StringBuilder("");
        for(int i=0;i<decimalPlaces;i++){
            builder.append("0");
        }
        if(count ==0){//直接返回0，0开头去掉00.
            return "0";
        }
        // Two places give the pattern "#0.00", so 12.5 prints as "12.50".
        String mili = new DecimalFormat(decimalPlaces == 0 ? "#0" : "#0."+builder.toString()).format(count);
        return mili;
    }


}

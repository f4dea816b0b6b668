/*
 * Holds a mutable static project string, initially "a820".
 */
package com.lenovo.appfeatrue;

public class LenovoAppFeatrue {
    public static String mProject = "a820";
    
}

/*
 * Holds a mutable static project string, initially "row".
 */
package com.lenovo.appfeature;

public class LenovoAppFeature {
    public static String mProject = "row";
    
}

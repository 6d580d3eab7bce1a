// Stand-in for AwesomeValidation's com.basgeekball.awesomevalidation.ValidationStyle: the library is not served.
package com.basgeekball.awesomevalidation;

/**
 * BASIC shows a failing field's message as that EditText's error.
 */
public enum ValidationStyle {
    BASIC
}

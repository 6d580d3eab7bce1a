// Stand-in for AwesomeValidation's com.basgeekball.awesomevalidation.AwesomeValidation: the library
// is not served, so this is a working replacement for the forms the app calls.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rules are checked in the order added. A pattern must match the field's whole text; a
 * confirmation must equal its original field's text. Fields are looked up when a rule is added.
 */
public class AwesomeValidation {
    private final List<Rule> mRules = new ArrayList<>();

    private static class Rule {
        final EditText field;
        final Pattern pattern;
        final EditText original;
        final String message;

        Rule(EditText field, Pattern pattern, EditText original, String message) {
            this.field = field;
            this.pattern = pattern;
            this.original = original;
            this.message = message;
        }

        boolean passes() {
            String text = field.getText().toString();
            return pattern != null ? pattern.matcher(text).matches()
                    : text.equals(original.getText().toString());
        }
    }

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errMsgResId) {
        addValidation(activity, viewId, Pattern.compile(regex), errMsgResId);
    }

    public void addValidation(Activity activity, int viewId, Pattern pattern, int errMsgResId) {
        mRules.add(new Rule((EditText) activity.findViewById(viewId), pattern, null, activity.getString(errMsgResId)));
    }

    public void addValidation(Activity activity, int confirmationId, int originalId, int errMsgResId) {
        mRules.add(new Rule((EditText) activity.findViewById(confirmationId), null,
                (EditText) activity.findViewById(originalId), activity.getString(errMsgResId)));
    }

    public void addValidation(EditText editText, String regex, String errMsg) {
        mRules.add(new Rule(editText, Pattern.compile(regex), null, errMsg));
    }

    public void addValidation(EditText confirmation, EditText original, String errMsg) {
        mRules.add(new Rule(confirmation, null, original, errMsg));
    }

    /**
     * Clears old errors, then gives each failing field the message of its first failed rule.
     * Returns true only if every rule passed.
     */
    public boolean validate() {
        for (Rule rule : mRules) {
            rule.field.setError(null);
        }
        Set<EditText> failed = new HashSet<>();
        for (Rule rule : mRules) {
            if (!rule.passes() && failed.add(rule.field)) {
                rule.field.setError(rule.message);
            }
        }
        return failed.isEmpty();
    }
}

/*
 * Builds the whole screen in code with no layout resource: four text fields stacked above four
 * buttons in one vertical LinearLayout, in the order they are added. Each click reads the fields
 * at that moment, so whatever is typed when the button is pressed is what gets passed on. The cast
 * of getApplication() to ElinbPharmacy throws ClassCastException unless the application object is
 * of that class.
 */
package com.zenvoria.elinb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvoria.frame.ca.YWQHelper;

/**
 * The app's start: an IM user id, password and chat target, and buttons that open the
 * conversation list and the chat through ElinbPharmacy; a recipe id, and buttons that open the
 * doctor's certificate home page and sign the recipe through YWQHelper.
 */
public class MainActivity extends Activity {
    EditText userId;
    EditText password;
    EditText target;
    EditText recipeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // final so the anonymous click listeners below can capture it.
        final ElinbPharmacy app = (ElinbPharmacy) getApplication();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        userId = addField(layout, "IM user id");
        password = addField(layout, "Password");
        target = addField(layout, "Chat target");
        recipeId = addField(layout, "Recipe id");
        addButton(layout, "Conversations", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getConversationActivityIntent(text(userId), text(password));
            }
        });
        addButton(layout, "Chat", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.getChattingActivityIntent(text(userId), text(password), text(target));
            }
        });
        addButton(layout, "Doctor certificate", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.this is needed because inside the anonymous listener a bare this is
                // the listener, not a Context.
                YWQHelper.doctorPageHome(MainActivity.this);
            }
        });
        addButton(layout, "Sign recipe", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recipe id is read at click time, so an empty field passes an empty string.
                YWQHelper.signRecipe(MainActivity.this, text(recipeId));
            }
        });
        setContentView(layout);
    }

    /**
     * The field is added to the layout before it is returned, so fields appear top to bottom in
     * call order.
     */
    private EditText addField(LinearLayout layout, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        layout.addView(field);
        return field;
    }

    /**
     * Like addField, the button is placed below everything added before it.
     */
    private void addButton(LinearLayout layout, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /**
     * Turns the field's Editable into a String snapshot, so later typing does not change the value
     * already handed on.
     */
    private static String text(EditText field) {
        return field.getText().toString();
    }
}

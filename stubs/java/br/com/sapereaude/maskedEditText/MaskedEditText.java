package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the MaskedEditText library, which no registry here serves: an EditText that layouts
 * can inflate. It applies no mask, so its text is what is typed or set.
 */
public class MaskedEditText extends EditText {
    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package ir.valvitra.lib.fragments;

import android.text.method.LinkMovementMethod;
import android.view.View;

class MarkTextFragment$4 implements View.OnClickListener {
    final MarkTextFragment this$0;

    MarkTextFragment$4(MarkTextFragment markTextFragment) {
        this.this$0 = markTextFragment;
    }

    @Override
    public void onClick(View view) {
        // The nested call finds LinkMovementMethod already set and returns, so onClick runs at
        // most twice.
        if (this.this$0.textViewCellText.getMovementMethod() != LinkMovementMethod.getInstance()) {
            this.this$0.textViewCellText.setMovementMethod(LinkMovementMethod.getInstance());
            onClick(view);
        }
    }
}

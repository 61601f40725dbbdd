package ir.valvitra.lib.fragments;

import ir.valvitra.lib.customview.MarkClickableSpan;
import ir.valvitra.lib.models.entities.Mark;

class MarkTextFragment$5 implements MarkClickableSpan.OnCommentChangeListener {
    final MarkTextFragment this$0;

    MarkTextFragment$5(MarkTextFragment markTextFragment) {
        this.this$0 = markTextFragment;
    }

    @Override
    public void onCommentChanged(Mark mark, String str) {
        // This passes the mark and its new comment straight to access$000.
        MarkTextFragment.access$000(this.this$0, mark, str);
    }
}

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
        // The same comment change as MarkTextFragment makes inline, inside a transaction.
        this.this$0.realm.beginTransaction();
        mark.setComment(str);
        this.this$0.realm.commitTransaction();
    }
}

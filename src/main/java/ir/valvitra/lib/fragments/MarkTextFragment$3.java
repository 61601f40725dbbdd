package ir.valvitra.lib.fragments;

import ir.valvitra.lib.customview.MarkClickableSpan;
import ir.valvitra.lib.models.entities.Mark;

class MarkTextFragment$3 implements MarkClickableSpan.OnCommentChangeListener {
    final MarkTextFragment this$0;

    MarkTextFragment$3(MarkTextFragment markTextFragment) {
        this.this$0 = markTextFragment;
    }

    @Override
    public void onCommentChanged(Mark mark, String str) {
        // The comment is changed between beginTransaction and commitTransaction, because the
        // change has to be made inside a transaction.
        this.this$0.realm.beginTransaction();
        mark.setComment(str);
        this.this$0.realm.commitTransaction();
    }
}

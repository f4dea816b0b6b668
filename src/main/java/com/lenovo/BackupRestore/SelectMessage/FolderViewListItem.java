/*
 * Caches its child views once in onFinishInflate. Each time the row is shown, bind fills them from
 * a FolderView, and unbind drops that reference. bind must run after inflation, because it uses
 * the cached views without null checks. The sender line joins the recipient names, falling back to
 * the platform's unknown-name string.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.BackupRestore.R;

/**
 * One row of the backup message picker (FolderViewList): check box, sender, subject, date, type
 * icon and attachment marker of a FolderView. The backup-side twin of SelectRestoreMsgsItem.
 */
public class FolderViewListItem extends RelativeLayout {

    private FolderView mfview;
    private CheckBox mCheck;
    private TextView mFromView;
    private TextView mByCard;
    private TextView mSubjectView;
    private ImageView mAvatarView;
    private TextView mDateView;
    private View mAttachmentView;
    private Context mContext;

    public FolderViewListItem(Context context) {
        super(context);
        mContext = context;
    }

    public FolderViewListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFromView = findViewById(R.id.from);
        mSubjectView = findViewById(R.id.subject);
        mCheck = findViewById(R.id.check);
        mDateView = findViewById(R.id.date);
        mAttachmentView = findViewById(R.id.attachment);
        mAvatarView = findViewById(R.id.avatar);
        mByCard = findViewById(R.id.by_card);
    }

    private CharSequence formatMessage() {
        String from = null;
        // formatNames shows a number when no contact has it. A null or empty recipient list leaves
        // from empty, which leads to the unknown-name string below.
        ContactList recipients = mfview.getmRecipients();
        if (recipients != null) {
            from = recipients.formatNames(", ");
        }
        if (TextUtils.isEmpty(from)) {
            from = mContext.getString(android.R.string.unknownName);
        }
        return from;
    }

    public final void bind(Context context, FolderView fview, boolean ischecked) {
        mfview = fview;

        int backgroundId;
        // Unread conversations get their own background drawable. It is set on every bind, so a
        // reused row does not keep the previous row's look.
        if (mfview.hasUnreadMessages()) {
            backgroundId = R.drawable.conversation_item_background_unread;
        } else {
            backgroundId = R.drawable.conversation_item_background_read;
        }
        mCheck.setChecked(ischecked);
        Drawable background = mContext.getResources().getDrawable(backgroundId);
        setBackgroundDrawable(background);

        // FolderView gives type 1 for SMS and 2 for MMS.
        if (mfview.getmType() == 1) {
            mAvatarView.setImageResource(R.drawable.ic_sms);
        } else if (mfview.getmType() == 2) {
            mAvatarView.setImageResource(R.drawable.ic_mms);
        }

        boolean hasAttachment = mfview.getmHasAttachment();
        mAttachmentView.setVisibility(hasAttachment ? VISIBLE : GONE);

        mDateView.setText(MessageUtils.formatTimeStampString(context, mfview.getmDate()));

        mFromView.setText(formatMessage());
        String subject = mfview.getmSubject();
        if (TextUtils.isEmpty(subject)) {
            mSubjectView.setText(context.getString(R.string.no_subject_view));
        } else {
            mSubjectView.setText(subject);
        }

        // The subject is placed left of the attachment marker when that marker shows, otherwise
        // left of the date, so it ends before whichever of them is visible.
        RelativeLayout.LayoutParams subjectLayout =
                (RelativeLayout.LayoutParams) mSubjectView.getLayoutParams();
        subjectLayout.addRule(RelativeLayout.LEFT_OF, hasAttachment ? R.id.attachment : R.id.date);

        // The by-card label is hidden for every row this class binds.
        mByCard.setVisibility(View.GONE);
    }

    /**
     * Only clears mfview; the child views keep their last texts until the next bind.
     */
    public final void unbind() {
        mfview = null;
    }
}

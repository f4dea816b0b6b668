/*
 * A single row of the message-selection list, built by layout inflation. After inflation it looks
 * up its child views once. bind then fills them from a SelectRestoreMsgsView: background by unread
 * state, check box, an icon chosen by message type, attachment icon visibility, date or a sending
 * label, the sender, and the subject. The subject is laid out left of the attachment icon when
 * there is one, otherwise left of the date. onUpdate later redraws only the sender text from the
 * last bound data, posted through a handler.
 */
package com.lenovo.BackupRestore.SelectMessage;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.BackupRestore.R;

public class SelectRestoreMsgsItem extends RelativeLayout{
	
	private static final String TAG = "SelectRestoreMsgsItem";
	private static final boolean DEBUG = false;
	
	private SelectRestoreMsgsView mfview;		
	private CheckBox mCheck;
	
	private TextView mFromView;
	private TextView mByCard;//which sim card
    private TextView mSubjectView;  
    private ImageView mAvatarView;  
    private TextView mDateView;
    
    private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    private View mAttachmentView;

    private Context mContext;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * view.
     */
    private Handler mHandler = new Handler();
    
	public SelectRestoreMsgsItem(Context context) {
		super(context);
		mContext = context;
	}
	
	public SelectRestoreMsgsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * bind reads these fields, so the item has to come from inflating a layout that contains all
	 * of these ids.
	 */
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
	
    /**
     * A null or empty recipient shows the platform's generic unknown-name string.
     */
    private CharSequence formatMessage() {
        String from = mfview.mRecipientString;
        if (TextUtils.isEmpty(from)) {
            from = mContext.getString(android.R.string.unknownName);
        }   
        SpannableStringBuilder buf = new SpannableStringBuilder(from);
        return buf;
    }
	 /**
	  * Stores fview so that later onUpdate calls rebuild the sender text from the same data.
	  */
	 public final void bind(Context context, SelectRestoreMsgsView fview,Boolean ischecked) {
	        mfview = fview; 
	        
	        if(mfview.mStatus == 1){
	        	
	        }
	        
	        int backgroundId;
	        // The background is set on every bind, so a recycled row never keeps the previous
	        // row's read state.
	        if (mfview.mHasUnreadMessages) {
	                    backgroundId = R.drawable.conversation_item_background_unread;
	                } else {
	                    backgroundId = R.drawable.conversation_item_background_read;
	                }
	        mCheck.setChecked(ischecked);   
	        Drawable background = mContext.getResources().getDrawable(backgroundId);
	        setBackgroundDrawable(background);
	           
	        // Only mType values 1 to 4 set an icon. Any other value leaves whatever icon the view
	        // already had, which on a recycled row belongs to an earlier message.
	        if(mfview.mType == 1){
	        	mAvatarView.setImageResource(R.drawable.ic_sms);
	        }else if(mfview.mType == 2){
	        	mAvatarView.setImageResource(R.drawable.ic_mms);
	        }else if(mfview.mType == 3){
	        	mAvatarView.setImageResource(R.drawable.ic_wappush);
	        }else if(mfview.mType == 4){
	        	mAvatarView.setImageResource(R.drawable.ic_cellbroadcast);
	        }
	        
	        RelativeLayout.LayoutParams layoutParams =
	            (RelativeLayout.LayoutParams) mAttachmentView.getLayoutParams();
	        
	        boolean hasError = mfview.mHasError;
	        boolean hasAttachment = mfview.mHasAttachment;	               
	        mAttachmentView.setVisibility(hasAttachment ?
	                VISIBLE : GONE);
	           	        
	        // When the static view id in FolderViewList is 1 and the message has no error, the
	        // date slot shows the sending string instead of the formatted timestamp.
	        if ((FolderViewList.mgViewID == 1)&& !hasError) {        	
	             // "Sending"
	        	mDateView.setText(R.string.sending_message);
	        }else{
	        	mDateView.setText(MessageUtils.formatTimeStampString (
	                    context, mfview.mDate));
	        }
	        
	        mFromView.setText(formatMessage());	        
	        // Both a null and an empty subject show the no-subject placeholder.
	        if(fview.mSubject == null || (fview.mSubject !=null && true==fview.mSubject.isEmpty()))
	        {
	        	mSubjectView.setText(context.getString(R.string.no_subject_view));
	        }
	        else
	        {
	        	mSubjectView.setText(mfview.mSubject); 
	        }
	                
	        RelativeLayout.LayoutParams subjectLayout =
	            (RelativeLayout.LayoutParams) mSubjectView.getLayoutParams();
	        // Anchoring the subject to the attachment icon when it is visible, and to the date
	        // when it is gone, keeps the subject text from running under either one.
	        int subjectValue = hasAttachment ?
	            R.id.attachment :
	            R.id.date;
	        subjectLayout.addRule(RelativeLayout.LEFT_OF, subjectValue);
	        
	        // The SIM label is hidden on every bind, whatever SIM id the message has.
	        mByCard.setVisibility(View.GONE);
	    }	    
	 public final void unbind() {
	    }
	 @Override
	    protected void onDetachedFromWindow() {
		 Log.v(TAG, "onDetachedFromWindow");
	        super.onDetachedFromWindow();
	    }

    /**
     * The updated contact is not read. The sender text is rebuilt from the data of the last bind,
     * so bind must have run first. Posting the update moves the text change onto the handler's
     * thread.
     */
    public void onUpdate(Contact updated) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateFromView();
            }
        });
    }

    private void updateFromView() {
        mFromView.setText(formatMessage());
    }
    
    /**
     * Fills the SIM label with the text that MessageUtils.getSimInfo returns for simId, appending
     * it only when it is non-empty.
     */
    private void formatSimStatus(int simId)
    {    	  
        SpannableStringBuilder buffer = new SpannableStringBuilder();
        CharSequence simInfo =  MessageUtils.getSimInfo(mContext, simId);
        if (simInfo.length() > 0) {
            buffer.append(simInfo);
        }
        
        //set simstatus font color
        final int color = getResources().getColor(R.color.timestamp_color);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        buffer.setSpan(span, 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
       
        mByCard.setText(buffer);
    }
}

/*
 * Small centred dialog with a title, content and cancel/ok buttons, 269 dp wide; cancel dismisses
 * it.
 */
package mate.steel.com.t620.ui.h;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;

import mate.steel.com.t620.R;

/**
 * Prompt dialog with a title, a content text and cancel/ok buttons.
 */
public class PromptDialog extends CenterDialog {

    public TextView contentText;
    public TextView titleText;
    public TextView cancelText;
    public TextView okText;

    public PromptDialog(Context context) {
        super(context);
    }

    /**
     * show() must come first: it runs onCreate, which binds the views these lines fill, so before
     * it the fields are null. The title is fixed. The ok listener is the caller's, and the dialog
     * closes on ok only if that listener dismisses it.
     */
    public static PromptDialog showPrompt(Context context, String content, View.OnClickListener listener) {
        PromptDialog promptDialog = new PromptDialog(context);
        promptDialog.show();
        promptDialog.titleText.setText("温馨提示");
        promptDialog.contentText.setText(content);
        promptDialog.okText.setOnClickListener(listener);
        return promptDialog;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_my;
    }

    @Override
    protected int getWindowWidth() {
        // dp2px converts to pixels for the current display density.
        return ConvertUtils.dp2px(269f);
    }

    @Override
    protected void bindViews(View view) {
        titleText = view.findViewById(R.id.textViewTitle);
        contentText = view.findViewById(R.id.textViewContent);
        cancelText = view.findViewById(R.id.textViewCancel);
        okText = view.findViewById(R.id.textViewOk);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

/*
 * Shows a selected contact as a small chip with a name, a remove button and a progress indicator.
 * The single constructor inflates the layout into this view and keeps its three children, and each
 * public method forwards one setting to one of them.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import st.jibe.sca.R;

public class SelectedContactView extends RelativeLayout {
    private TextView contactName;
    private ImageView closeButton;
    private ProgressBar progress;
    
    public SelectedContactView(Context context) {
        super(context);
        
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Since the layout is inflated into this view, rootView is the view itself and the lookups
        // search its new children.
        final View rootView = inflater.inflate(R.layout.selected_contact_view, this);
        this.contactName = (TextView) rootView.findViewById(R.id.contact_name);
        this.closeButton = (ImageView) rootView.findViewById(R.id.close_button);
        this.progress = (ProgressBar) rootView.findViewById(R.id.progress);
    }
    
    public void setText(String text) {
        this.contactName.setText(text);
    }
    
    public void setTextColor(int color) {
        this.contactName.setTextColor(color);
    }
    
    public void setOnRemoveViewClickListener(OnClickListener listener) {
        this.closeButton.setOnClickListener(listener);
    }
    
    /**
     * Takes the View visibility constants, for example View.GONE to hide the spinner.
     */
    public void setProgressBarVisibility(int visibility) {
        this.progress.setVisibility(visibility);
    }
}

/*
 * Builds a dialog from the fixed R.layout.dialog, with a title, a message, a list, a checkbox row
 * and either one or two buttons. The constructors inflate the layout, bind every required view,
 * and fail fast with IllegalArgumentException when a view is missing or has the wrong type. The
 * setter methods change those views and return the builder so calls can be chained. create() then
 * attaches the content and the stored cancel and dismiss listeners, and returns a ListDialog. When
 * the list was filled through setItems, the ListDialog keeps its ItemAdapter, so items can be
 * enabled and the list redrawn after the dialog is shown.
 */
package st.jibe.sca.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import st.jibe.sca.R;

public final class DialogBuilder
{
    private final ListDialog dialog;
    private final Context context;
    private final LayoutInflater inflater;
    private final View contentView;
    private final TextView titleView;
    private final TextView messageView;
    private final ListView listView;
    private final View checkboxArea;
    private final CheckBox checkBox;
    private final View checkboxText;
    private final View oneButtonArea;
    private final TextView singleButton;
    private final View twoButtonsArea;
    private final TextView leftButton;
    private final TextView rightButton;
    /**
     * Set only by the public constructor; each new list row is inflated from this layout in
     * ItemAdapter.getView.
     */
    private int itemLayoutId;
    /**
     * Held here until create() copies it onto the dialog, so it must be set before create() to
     * take effect.
     */
    private OnCancelListener onCancelListener;
    /**
     * Like onCancelListener, this is only applied in create(); setting it afterwards does not
     * reach the dialog.
     */
    private OnDismissListener onDismissListener;

    /**
     * Inflates the dialog layout and checks each required view one after another, so a builder is
     * never returned with an unbound field. The dialog window is set up here, before any content
     * is attached.
     */
    private DialogBuilder( Context context )
    {
        this.context = context;
        dialog = new ListDialog( context );
        // Touches outside the dialog do not cancel it; cancelling still works through the dialog's
        // normal cancel path.
        dialog.setCanceledOnTouchOutside( false );
        // Must run before setContentView, which happens later in create().
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        dialog.getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Dims the content behind the dialog to half strength; this only applies together with the
        // FLAG_DIM_BEHIND flag set above.
        lp.dimAmount = 0.50f;
        dialog.getWindow().setAttributes( lp );

        inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        contentView = inflater.inflate( R.layout.dialog, null, false );
        View view = contentView.findViewById( android.R.id.title );
        if( view == null || !( view instanceof TextView ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a TextView with the id @android:id/title" );
        }
        titleView = ( TextView )view;
        view = contentView.findViewById( android.R.id.message );
        if( view == null || !( view instanceof TextView ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a TextView with the id @android:id/message" );
        }
        messageView = ( TextView )view;
        view = contentView.findViewById( android.R.id.list );
        if( view == null || !( view instanceof ListView ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a ListView with the id @android:id/list" );
        }
        listView = ( ListView )view;
        checkboxArea = contentView.findViewById( R.id.checkbox_area );
        view = contentView.findViewById( android.R.id.checkbox );
        if( view == null || !( view instanceof CheckBox ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a CheckBox with the id @android:id/checkbox" );
        }
        checkBox = ( CheckBox )view;
        view = contentView.findViewById( R.id.checkbox_text );
        if( view == null || !( view instanceof TextView ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a TextView with the id R.id.checkbox_text" );
        }
        checkboxText = view;
        view = contentView.findViewById( R.id.one_button_area );
        if( view == null || !( view instanceof ViewGroup ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a ViewGroup with the id R.id.on_button_area" );
        }
        oneButtonArea = view;
        view = contentView.findViewById( R.id.single_button );
        if( view == null || !( view instanceof TextView ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a TextView or it's descendant with the id R.id.single_button" );
        }
        singleButton = ( TextView )view;
        view = contentView.findViewById( R.id.two_buttons_area );
        if( view == null || !( view instanceof ViewGroup ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a ViewGroup with the id R.id.two_buttons_area" );
        }
        twoButtonsArea = view;
        view = contentView.findViewById( R.id.left_button );
        if( view == null || !( view instanceof TextView ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a TextView or it's descendant with the id R.id.left_button" );
        }
        leftButton = ( TextView )view;
        view = contentView.findViewById( R.id.right_button );
        if( view == null || !( view instanceof TextView ) )
        {
            throw new IllegalArgumentException( "the content layout must contain a TextView or it's descendant with the id R.id.right_button" );
        }
        rightButton = ( TextView )view;
    }

    public DialogBuilder( Context context, int resId )
    {
        this( context );
        itemLayoutId = resId;

        // check item layout
        View view = inflater.inflate( resId, null, false );
        // findViewById also matches the root view itself, so the title may be the whole row
        // layout.
        view = view.findViewById( android.R.id.title );
        if( view == null || !( view instanceof TextView ) )
        {
            throw new IllegalArgumentException( "the item layout must contain a TextView with the id @android:id/title" );
        }
    }

    /**
     * Shows the given items in the dialog's list, or hides the list when there are none.
     */
    public DialogBuilder setItems( ListItem[] items, OnClickListener clickListener )
    {
        // A null array and an empty array are handled the same way: the list is hidden.
        if( items == null || items.length == 0 )
        {
            listView.setVisibility( View.GONE );
            // Drops any adapter an earlier call gave the dialog, so setItemEnabled and refresh no
            // longer refer to old items.
            dialog.setAdapter( null );
        }
        else
        {
            listView.setVisibility( View.VISIBLE );
            // Clicks for these rows are wired on each row view by the adapter, not through the
            // list's item click listener.
            ItemAdapter listAdapter = new ItemAdapter( items, clickListener );
            dialog.setAdapter( listAdapter );
            listView.setAdapter( listAdapter );
        }
        return this;
    }

    /**
     * Uses a custom adapter to draw the items of the list.
     */
    public DialogBuilder setAdapter( BaseAdapter adapter, OnClickListener clickListener )
    {
        listView.setAdapter( adapter );
        setItemClickListener( clickListener );
        return this;
    }

    /**
     * Reports a click as onClick(dialog, position), the same shape as the framework's
     * DialogInterface item callbacks; a null listener makes clicks do nothing.
     */
    private DialogBuilder setItemClickListener( final OnClickListener clickListener )
    {
        listView.setOnItemClickListener( new OnItemClickListener()
        {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                if( clickListener != null )
                {
                    clickListener.onClick( dialog, position );
                }
            }
        } );
        return this;
    }

    public DialogBuilder setSearchResultsTitle()
    {
        return setTitle( context.getString( R.string.search_results ) );
    }

    public DialogBuilder setTitle( CharSequence title )
    {
        titleView.setText( title );
        return this;
    }

    /**
     * Clears the text as well as hiding the view, so no stale message stays behind if the view is
     * shown again.
     */
    public DialogBuilder hideMessage()
    {
        messageView.setVisibility( View.GONE );
        messageView.setText( null );
        return this;
    }

    /**
     * Returns the builder unchanged, so a chain can keep its form when nothing should be
     * configured.
     */
    public DialogBuilder noop()
    {
       return this;
    }

    public DialogBuilder hideCheckbox()
    {
        checkboxArea.setVisibility( View.GONE );
        return this;
    }

    public DialogBuilder hideButtons()
    {
        hideButtonAreas();
        return this;
    }

    /**
     * Hides both button rows at once; neither row is shown again anywhere in this class.
     */
    private void hideButtonAreas()
    {
        oneButtonArea.setVisibility( View.GONE );
        twoButtonsArea.setVisibility( View.GONE );
    }

    public DialogBuilder setOnCancelListener( OnCancelListener listener )
    {
        this.onCancelListener = listener;
        return this;
    }

    /**
     * Unlike the other setters, it returns nothing, so it cannot be used in the middle of a chain.
     */
    public void setOnDismissListener( OnDismissListener onDismissListener )
    {
        this.onDismissListener = onDismissListener;
    }

    /**
     * One row of the built-in list: its text, an optional left icon (0 means none), its enabled
     * state and the id reported on click.
     */
    public static final class ListItem
    {
        public CharSequence text;
        /**
         * -1 marks an item without its own id. A click on it reports the row position instead; for
         * example, such an item at position 2 reports 2.
         */
        public int id = -1;
        public int iconRes;
        public boolean enabled;

        public ListItem( int id, String text, int iconRes, boolean enabled )
        {
            this.id = id;
            this.text = text;
            this.iconRes = iconRes;
            this.enabled = enabled;
        }
    }

    /**
     * Adapter over a fixed ListItem array. Each row gets its own click listener, which reports the
     * item's id, or its position when the id is -1.
     */
    private final class ItemAdapter extends BaseAdapter
    {
        private ListItem[] items;
        private OnClickListener clickListener;

        private ItemAdapter( ListItem[] items, OnClickListener clickListener )
        {
            this.items = items;
            this.clickListener = clickListener;
        }

        @Override
        public int getCount()
        {
            return items.length;
        }

        @Override
        public Object getItem( int position )
        {
            return items[position];
        }

        @Override
        public long getItemId( int position )
        {
            // The row position is used as the id; ListItem.id is not used here.
            return position;
        }

        // enables or disables the first item whose id is 7
        public void setMatchingItemEnabled( boolean enabled )
        {
            // A null array leaves everything unchanged. Only the enabled flag changes; the
            // dialog's refresh() must be called to redraw the rows.
            if( items != null )
            {
                for( int i = 0; i < items.length; i++ )
                {
                    if( items[i].id == 7 )
                    {
                        items[i].enabled = enabled;
                        // Stops at the first match, so any later item with the same id keeps its
                        // state.
                        break;
                    }
                }
            }
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            final ListItem item = items[position];
            View view;
            TextView title;
            // A new row keeps its title view in the tag, so recycled rows can skip findViewById.
            if( convertView == null )
            {
                view = inflater.inflate( itemLayoutId, parent, false );
                // The row layout may itself be the title TextView rather than a container holding
                // it.
                if( view.getId() == android.R.id.title )
                {
                    title = ( TextView )view;
                }
                else
                {
                    title = ( TextView )view.findViewById( android.R.id.title );
                }
                view.setTag( title );
            }
            else
            {
                view = convertView;
                title = ( TextView )convertView.getTag();
            }
            // An icon is drawn to the left of the title at its own size; 0 means no icon is set.
            if( item.iconRes != 0 )
            {
                ( ( TextView )title ).setCompoundDrawablesWithIntrinsicBounds( context.getResources().getDrawable( item.iconRes ), null, null, null );
            }
            // The listener is replaced on every bind, because a recycled row must report the item
            // it now shows.
            view.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if( clickListener != null )
                    {
                        // Example: an item with id 4 reports 4 wherever it sits; an item with id
                        // -1 at position 3 reports 3.
                        clickListener.onClick( dialog, item.id == -1 ? position : item.id );
                    }
                }
            } );
            title.setText( item.text );
            // Disabling only greys the title; the row's click listener is still attached.
            title.setEnabled( item.enabled );
            return view;
        }
    }

    /**
     * Finishes the dialog: sets the inflated content and copies the stored listeners. Call it
     * after all setters, because those listeners are read only here.
     */
    public DialogBuilder.ListDialog create()
    {
        dialog.setContentView( contentView );
        dialog.setOnCancelListener( onCancelListener );
        dialog.setOnDismissListener( onDismissListener );
        return dialog;
    }

    /**
     * Dialog that remembers the ItemAdapter given by setItems, so the item list can be updated
     * after it is shown.
     */
    public static final class ListDialog extends Dialog
    {
        private ItemAdapter adapter;

        protected ListDialog( Context context )
        {
            super( context );
        }

        public void setAdapter( ItemAdapter adapter )
        {
            this.adapter = adapter;
        }

        /**
         * Passes the flag to the adapter's matching item; it needs an adapter from setItems with a
         * non-empty array.
         */
        public void setItemEnabled( boolean enabledState )
        {
            adapter.setMatchingItemEnabled( enabledState );
        }

        /**
         * Redraws the rows, for example after setItemEnabled changes an item's state.
         */
        public void refresh()
        {
            adapter.notifyDataSetChanged();
        }
    }
}

package jp.quavalor.appbox.marketing.sdk.ui.adapter

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseInfoListAdapter

/**
 * Adapter for Info List.
 *
 */
public open class AppboxMarketingInfoListAdapter
/**
 * Constructor.
 *
 * @param context    Context.
 * @param cursor     Cursor.
 * @param isEditMode Flag if it is edit mode.
 */
internal constructor(
    /** Context. */
    protected val context: Context,
    /** Cursor. */
    cursor: Cursor?,
    /** Flag of edit mode. */
    protected val isEditMode: Boolean
) : AppboxBaseInfoListAdapter(context, cursor) {
    /** LayoutInflater. */
    protected val inflater: LayoutInflater = LayoutInflater.from(context)

    /** Whether the item is valid or not. */
    protected var checkStatuses: BooleanArray

    // Unlike Cursor.getColumnIndex, which returns -1 for an absent column, this throws, so a
    // cursor missing READ, TITLE, SENT_TIME or VISIBLE fails here. It runs from init through
    // initItemVisible, so an override executes before the subclass's own properties are set.
    protected open fun getColumnIndex(cursor: Cursor, columnName: String): Int {
        val index = cursor.getColumnIndex(columnName)
        if (index < 0) {
            throw RuntimeException("Column not found.")
        }

        return index
    }

    // Initialize.
    init {
        // Initialize item visibility.
        checkStatuses = BooleanArray(cursor?.count ?: 0)

        // Initialize item visibility.
        this.initItemVisible();
    }

    /**
     * Get View of the list item.
     *
     * @param view View.
     * @param context Context.
     * @param cursor Cursor.
     */
    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // Set background.
        val background =
            if (cursor.getLong(getColumnIndex(cursor, READ)).toInt() == 0)
                // Unread message.
                ContextCompat.getColor(context, R.color.appbox_marketing_info_list_row_unread)
            else
            // Read message.
                ContextCompat.getColor(context, R.color.appbox_marketing_info_list_row_read)
        // A READ value of 0 selects the unread colour, anything else the read colour; the Long is
        // truncated by toInt first, so 4294967296 also counts as unread.
        view.setBackgroundColor(background)

        // Get the title.
        val title =
            cursor.getString(getColumnIndex(cursor, TITLE))

        // Set the title.
        val titleView = view.findViewById<TextView>(R.id.appbox_info_list_title)
        titleView.text = title

        // Get the date and time.
        val time =
            cursor.getLong(getColumnIndex(cursor, SENT_TIME))
        val dateAndTime = getFriendlyTime(context, time)

        // Set the date and time.
        val dateTimeView = view.findViewById<TextView>(R.id.appbox_info_list_time)
        dateTimeView.text = dateAndTime

        // Set the checkbox.
        val visibleView = view.findViewById<CheckBox>(R.id.appbox_info_list_visible)
        // checkStatuses is indexed by cursor position, so its length must match the cursor's row
        // count; initItemVisible keeps the two in step.
        visibleView?.let {
            // In the case some UIs do not have the view.

            // Get the information valid/invalid.
            val checked = checkStatuses[cursor.position]

            // Set the information valid/invalid.
            it.isChecked = checked

            // Set the visibility.
            it.visibility = if (isEditMode) View.VISIBLE else View.GONE
        }
    }

    /**
     * Get View.
     *
     * @param position Item position.
     * @param convertView Current View.
     * @param parent Parent View.
     *
     * @return View
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Get the layout.
        val layout =
            if (isEditMode) {
                // In the case of Edit Mode.

                // Get edit layout.
                inflater.inflate(R.layout.appbox_marketing_info_list_edit_row, parent, false)
            }
            else{
                // Edit mode inflates a fresh edit row on every call and drops convertView, so no
                // row is recycled while editing; otherwise convertView, possibly null, goes to the
                // base class.
                convertView
            }

        return super.getView(position, layout, parent)
    }

    /**
     * Create a new View.
     *
     * @param context Context.
     * @param curor Cursor.
     * @param parent Parent View.
     *
     * @return View
     */
    override fun newView(context: Context, curor: Cursor, parent: ViewGroup): View {
        // Get the layout.
        val layout = inflater.inflate(R.layout.appbox_marketing_info_list_row, parent, false)

        // Bind the view with the adapter's cursor.
        bindView(layout, context, cursor)

        return layout
    }

    /**
     * Set the cursor.
     *
     * @param cursor Cursor.
     */
    override fun changeCursor(cursor: Cursor?) {
        // The base class must switch cursors first, because initItemVisible reads the adapter's
        // cursor; any setItemVisible changes are discarded and rebuilt from VISIBLE.
        super.changeCursor(cursor)

        // Initialize item visibility.
        this.initItemVisible();
    }

    /**
     * Initialize item visibility.
     */
    private fun initItemVisible() {
        // A null or empty cursor leaves a zero-length array.
        this.checkStatuses = BooleanArray(0)
        if (cursor != null && cursor.count > 0) {
            // Any non-zero VISIBLE counts as true, so rows holding 1, 0, 5 give [true, false,
            // true]. The cursor's position, even -1 before the first row, is restored afterwards.
            this.checkStatuses = BooleanArray(cursor.count)

            // Get the current position.
            val current = cursor.position

            // Move to the first row.
            cursor.moveToFirst()

            // Loop.
            do {
                // Set.
                this.checkStatuses[cursor.position] = cursor.getLong(
                    getColumnIndex(
                        cursor,
                        VISIBLE
                    )
                ) != 0L
            } while (cursor.moveToNext())

            // Back to the original position.
            cursor.moveToPosition(current)
        }
    }

    /**
     * Set item visibility.
     *
     * @param position Item position.
     * @param visible Visibility.
     */
    public fun setItemVisible(position: Int, visible: Boolean) {
        // No bounds check: position must lie in 0 until the row count, otherwise
        // ArrayIndexOutOfBoundsException is thrown. The change is held only in memory.
        this.checkStatuses[position] = visible
    }

    /**
     * Return the visibility for all items.
     *
     * @return visibility for all items.
     */
    public fun getVisibilityList(): BooleanArray {
        // Returns the live array, not a copy; changeCursor replaces it, so a reference held across
        // that call goes stale.
        return this.checkStatuses
    }

    public companion object {
        /**
         * Key: Whether it can be viewed or not.
         *
         */
        public const val VISIBLE: String = "visible"

        /**
         * Key: Whether it has been read or not.
         *
         */
        public const val READ: String = "read"

        /** Key: Sent time. */
        public const val SENT_TIME: String = "sent"

        /** Key: Title. */
        public const val TITLE: String = "title"

        /** Key: Content. */
        public const val CONTENT: String = "content"

        /** Key: Content type. */
        public const val CONTENT_TYPE: String = "content_type"

        /** Key: URL. */
        public const val URL: String = "url"
    }
}

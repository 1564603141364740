/*
 * A RecyclerView adapter over a list that inflates one layout for every row and leaves binding to
 * subclasses through convert. Each bind also sets a click handler on the row, which reports taps
 * to the item click listener if one has been set.
 */
package recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import listener.OnItemClickListener

/** One layout per row; convert binds a row, and a tap on a row reaches the item click listener. */
abstract class BaseRecyclerAdapter<T>(
    protected val mContext: Context,
    protected val mData: ArrayList<T>,
    @LayoutRes private val layoutId: Int
) : RecyclerView.Adapter<BaseViewHolder>() {
    private var onItemClickListener: OnItemClickListener? = null

    abstract fun convert(helper: BaseViewHolder, item: T, position: Int)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        BaseViewHolder(LayoutInflater.from(mContext).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The handler reads adapterPosition at tap time instead of capturing position, so a row
        // that has moved since it was bound reports where it is now. The listener may also be set
        // after the rows are bound.
        holder.itemView.setOnClickListener { view ->
            onItemClickListener?.onItemClick(view, holder.adapterPosition)
        }
        convert(holder, mData[position], position)
    }

    override fun getItemCount(): Int = mData.size
}

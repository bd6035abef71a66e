/*
 * Binds form requests to RecyclerView rows showing the form title, the requester and the state.
 * The list is replaced as a whole by update, which copies the given entries into the adapter's own
 * list and redraws every row. Each row carries its position as its tag, so the shared click
 * listener can look the request up again through getFormRequest.
 */
package team.uplink.app.ui.controller.adapters.form;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.User;

/**
 * Form requests (or sick reports) with their form, requester and state. A row's tag is its
 * position (Integer), which the click listener hands to getFormRequest.
 */
public class FormRequestsAdapter extends RecyclerView.Adapter<FormRequestsAdapter.FormRequestViewHolder> {

    /**
     * Owned by the adapter: update copies into it, so later changes to the caller's list do not
     * reach the rows until update is called again.
     */
    private final List<FormRequest> mFormRequests = new ArrayList<>();
    private final View.OnClickListener mOnClickListener;
    private final boolean mIsHealth;

    /**
     * isHealth: the requests are sick reports, their states read sick / healthy.
     */
    public FormRequestsAdapter(View.OnClickListener onClickListener, boolean isHealth) {
        mOnClickListener = onClickListener;
        mIsHealth = isHealth;
    }

    @NonNull
    @Override
    public FormRequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FormRequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.form_request_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FormRequestViewHolder holder, int position) {
        FormRequest request = mFormRequests.get(position);
        holder.mTitleTv.setText(request.getForm() != null ? request.getForm().getTitle() : "");
        // The requester id is looked up in the local database. When no user is found, the raw id
        // is shown instead of a name.
        User requester = DbManager.getInstance().getUser(request.getRequester());
        holder.mRequesterTv.setText(requester != null ? requester.getName() : request.getRequester());
        // mIsHealth picks the wording of the state. A missing form or state leaves its text empty
        // rather than failing.
        holder.mStateTv.setText(request.getState() != null ? request.getState().getStringRepresentation(mIsHealth) : "");
        // The tag is the position at bind time. getFormRequest reads the same list, so the two
        // stay in step as long as update rebinds all rows.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public int getItemCount() {
        return mFormRequests.size();
    }

    public FormRequest getFormRequest(int position) {
        return mFormRequests.get(position);
    }

    /**
     * All rows are replaced. A null list is not accepted, since ArrayList.addAll throws on null.
     */
    public void update(List<FormRequest> formRequests) {
        mFormRequests.clear();
        mFormRequests.addAll(formRequests);
        notifyDataSetChanged();
    }

    static class FormRequestViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        TextView mRequesterTv;
        TextView mStateTv;

        FormRequestViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.form_request_item_title_tv);
            mRequesterTv = itemView.findViewById(R.id.form_request_item_requester_tv);
            mStateTv = itemView.findViewById(R.id.form_request_item_state_tv);
        }
    }
}

/*
 * Lists pairs of text in a RecyclerView, showing each pair's first string as the candidate and its
 * second in the order-number view of a card. The adapter keeps its own copy of the list, which the
 * two updateList methods grow or shrink at the end, redrawing every row each time.
 */
package com.zenlavio;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddCandidateAdapter extends RecyclerView.Adapter<AddCandidateAdapter.AddCandidateViewHolder> {

    Context context;
    List<Pair<String,String>> items;

    public AddCandidateAdapter(Context context, List<Pair<String,String>> items) {
        this.context = context;
        // Copying means later changes to the caller's list do not reach the rows, and updates made
        // here do not reach the caller.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(@NonNull AddCandidateViewHolder addCandidateViewHolder, int i) {
        Pair<String,String> item = items.get(i);
        addCandidateViewHolder.candidateView.setText(item.first);
        addCandidateViewHolder.ordNoView.setText(item.second);
    }

    @NonNull
    @Override
    public AddCandidateViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.add_candidate_card, viewGroup, false);
        return new AddCandidateViewHolder(itemView);
    }

    class AddCandidateViewHolder extends RecyclerView.ViewHolder{

        TextView candidateView;
        TextView ordNoView;

        public AddCandidateViewHolder(@NonNull View itemView) {
            super(itemView);
            candidateView = itemView.findViewById(R.id.candidate);
            ordNoView = itemView.findViewById(R.id.ord_no);

        }

    }

    /**
     * Drops the last pair, undoing the most recent add; an empty list is left as it is.
     */
    public void updateList(){
        if(items.size()>0){
            items.remove(items.size()-1);
            notifyDataSetChanged();
        }
    }

    public void updateList(Pair<String,String> item){
        if(item != null){
            items.add(item);
            notifyDataSetChanged();
        }

    }

}

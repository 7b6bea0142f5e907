/*
 * Shows one row per choice, each with a serial label and a weight that plus and minus buttons
 * change in place in the shared NewPoll.weights array. Each row finds its array slot by parsing
 * its label, so labels must be dotted positive numbers that line up with the weights. The buttons
 * keep each weight from 1 up to the number of choices plus one. They also keep it no higher than
 * the previous row's weight and no lower than the next row's. updateList adds or removes the last
 * row and redraws the whole list.
 */
package com.zenlavio;

import android.app.AlertDialog;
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

public class VoteWeightAdapter extends RecyclerView.Adapter<VoteWeightAdapter.VoteWeightViewHolder> {

    List<Pair<String,String>> items;
    Context context;

    public VoteWeightAdapter(Context context, List<Pair<String, String>> items) {
        this.context = context;
        // Copies the given list, so later updateList calls don't change the caller's list.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Gives each position its own view type, so a recycled holder is only ever rebound to the
        // same row.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull VoteWeightViewHolder holder, int position) {
        final Pair<String, String> pair = items.get(position);
        holder.serialNoView.setText(pair.second);
        // A label such as "3." becomes "3", then 3, then slot 2. A label without digits throws
        // NumberFormatException.
        final int index = Integer.valueOf(pair.second.replace(".",""))-1;
        holder.weightView.setText(String.valueOf(NewPoll.weights[index]));
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the shown text rather than the array. With 4 choices the cap is 5, and a
                // row can rise only while the row above holds a larger weight, e.g. 5 above 4 lets
                // it reach 5 but no further.
                if(Integer.parseInt(holder.weightView.getText().toString())>=NewPoll.choices.size()+1 || (index!=0 && NewPoll.weights[index-1]<=NewPoll.weights[index])){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Info").setCancelable(true).setMessage("Maximum weight can't exceed n+1");
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return;
                }
                holder.weightView.setText(String.valueOf(Integer.parseInt(holder.weightView.getText().toString())+1));
                NewPoll.weights[index]=NewPoll.weights[index]+1;
            }
        });
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses at 1, or when the next row's weight is already equal or higher, e.g. 4
                // above 3 may drop to 3 but then stops.
                if(Integer.parseInt(holder.weightView.getText().toString())<=1 || (index!=NewPoll.weights.length-1 && NewPoll.weights[index+1]>=NewPoll.weights[index])){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Info").setCancelable(true).setMessage("The default weights being displayed are the best to conduct the poll for given no. of candidates.\nDoing further change will make the poll IMBALANCED.");
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return;
                }
                holder.weightView.setText(String.valueOf(Integer.parseInt(holder.weightView.getText().toString())-1));
                NewPoll.weights[index]=NewPoll.weights[index]-1;
            }
        });
    }

    @NonNull
    @Override
    public VoteWeightViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passes the parent for layout parameters but does not attach; RecyclerView adds the view
        // itself.
        View itemview = LayoutInflater.from(context).inflate(R.layout.weight_card,parent,false);
        return new VoteWeightViewHolder(itemview);
    }

    /**
     * A null item is ignored, and any other item is added at the end.
     */
    public void updateList(Pair<String, String> newItem){
        if(newItem==null)
            return;
        items.add(newItem);
        notifyDataSetChanged();
    }

    public void updateList(){
        // Drops the last row; on an empty list index is -1 and remove throws
        // IndexOutOfBoundsException.
        int index = items.size()-1;
        items.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Caches the label, weight and both button views found in weight_card.
     */
    class VoteWeightViewHolder extends RecyclerView.ViewHolder {
        TextView serialNoView,plusButton, weightView, minusButton;
        public VoteWeightViewHolder(View itemView) {
            super(itemView);
            serialNoView = itemView.findViewById(R.id.s_no);
            plusButton = itemView.findViewById(R.id.plus);
            weightView = itemView.findViewById(R.id.weight);
            minusButton = itemView.findViewById(R.id.minus);
        }
    }
}

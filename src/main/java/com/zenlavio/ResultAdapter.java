/*
 * Binds each candidate of a poll result to a card, showing its name and total score and
 * highlighting every card whose score equals the maximum supplied by the caller. The caller's list
 * of name and JSON pairs, the maximum score, the per-rank weights and a weighted flag are all
 * fixed at construction. When the flag is set, tapping a candidate's name builds a dialog that
 * lists, for each rank, how many times that candidate was picked at it, followed by its total
 * votes and total score, all read from that candidate's JSON object.
 */
package com.zenlavio;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {

    Context context;
    List<Pair<String, JSONObject>> candidates;
    int maxScore;
    ArrayList<Integer> weights;
    /**
     * When false, weights is never read, so it may be null.
     */
    boolean weighted;

    public ResultAdapter(Context context, List<Pair<String, JSONObject>> candidates,int maxscore, ArrayList<Integer> weights,boolean weighted) {
        this.context = context;
        this.candidates = candidates;
        this.maxScore = maxscore;
        this.weights = weights;
        this.weighted = weighted;
    }


    @Override
    public int getItemCount() {
        return candidates.size();
    }

    /**
     * Every position gets its own view type, so a holder is only rebound to the position it was
     * created for and the top-score colours set in onBindViewHolder never show up on another
     * candidate's card.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // viewType is ignored here; each position inflates the same card layout, with attachToRoot
        // false so RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.result_card,parent,false);

        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {

        final Pair<String, JSONObject> pair = candidates.get(position);

        Log.i("final debug", "onBindViewHolder: "+pair);

        holder.candidateText.setText(pair.first);
        try {
            holder.selectionNoText.setText(String.valueOf(pair.second.getInt("totalScore")));

            // Compared with == against maxScore, so tied top scores are all highlighted; other
            // cards keep the layout's colours since nothing here sets them.
            if(pair.second.getInt("totalScore")==maxScore){
                holder.candidateText.setTextColor(context.getResources().getColor(R.color.white));
                holder.selectionNoText.setTextColor(context.getResources().getColor(R.color.white));
                holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorPrimaryDark));
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A non-weighted list attaches no listener, so tapping the name does nothing.
        if(weighted){
            holder.candidateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // The whole dialog is built inside one try, so a JSONException from any
                        // missing key stops it before show() and no dialog appears.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        TableLayout table = new TableLayout(context);
                        table.setStretchAllColumns(true);

                        int paddingTop;
                        float density = context.getResources().getDisplayMetrics().density;
                        paddingTop = (int) (5 * density + 0.5f);
                        int paddingLeft = (int) (26 * density + 0.5f);
                        table.setPadding(paddingLeft, paddingTop, 0, paddingTop);

                        TableRow headerRow = new TableRow(context);
                        TableRow.LayoutParams layoutParamsHeader = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                        headerRow.setLayoutParams(layoutParamsHeader);

                        TextView preferenceTitle = new TextView(context);
                        preferenceTitle.setText("Preference");
                        preferenceTitle.setTypeface(null, Typeface.BOLD);
                        preferenceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);


                        TextView countTitle = new TextView(context);
                        countTitle.setText("Count");
                        countTitle.setTypeface(null, Typeface.BOLD);
                        countTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        headerRow.addView(preferenceTitle, 0);

                        headerRow.addView(countTitle, 1);

                        table.addView(headerRow, 0);

                        // Declared outside the loop because the two summary rows are placed after
                        // the last rank using its final value.
                        int i;

                        // one row per preference, reading the count stored under its 1-based key
                        for (i = 0; i < weights.size(); i++) {
                            TableRow row = new TableRow(context);
                            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                            row.setLayoutParams(layoutParams);

                            TextView preference = new TextView(context);
                            preference.setText(String.valueOf(i + 1));
                            preference.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                            TextView total = new TextView(context);
                            // Counts are stored under the rank as text, so with three weights the
                            // keys read are 1, 2 and 3; the row count follows weights.size(), not
                            // the keys present.
                            total.setText(String.valueOf(pair.second.getInt(String.valueOf(i+1))));
                            total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                            row.addView(preference, 0);
                            row.addView(total, 1);
                            table.addView(row, i + 1);
                        }
                        TableRow row = new TableRow(context);
                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                        headerRow.setLayoutParams(layoutParams);

                        TextView total = new TextView(context);
                        total.setText("Total Votes");
                        total.setTypeface(null, Typeface.BOLD);
                        total.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        TextView votes = new TextView(context);
                        votes.setText(String.valueOf(pair.second.getInt("totalVotes")));
                        votes.setTextColor(context.getResources().getColor(R.color.black));
                        votes.setTypeface(null,Typeface.BOLD);
                        votes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        row.addView(total, 0);
                        row.addView(votes, 1);
                        // After the loop i equals weights.size(), so with 3 weights the rank rows
                        // sit at indices 1 to 3 and Total Votes lands at 4.
                        table.addView(row, i + 1);
                        // Advanced so Total Score goes one index later, at 5 in the same example.
                        i++;

                        TableRow row2 = new TableRow(context);
                        TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                        headerRow.setLayoutParams(layoutParams2);

                        TextView total2 = new TextView(context);
                        total2.setText("Total Score");
                        total2.setTypeface(null, Typeface.BOLD);
                        total2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        TextView votes2 = new TextView(context);
                        votes2.setText(String.valueOf(pair.second.getInt("totalScore")));
                        votes2.setTextColor(context.getResources().getColor(R.color.black));
                        votes2.setTypeface(null,Typeface.BOLD);
                        votes2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        row2.addView(total2, 0);
                        row2.addView(votes2, 1);
                        table.addView(row2, i + 1);

                        builder.setView(table);
                        builder.setTitle("Vote Details");
                        AlertDialog dialog = builder.create();
                        // The white drawable replaces the default window background, which exists
                        // only after create() has run.
                        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_white));
                        dialog.show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


            }
    }

    class ResultViewHolder extends RecyclerView.ViewHolder{

        TextView candidateText, selectionNoText;

        CardView cardView;

        public ResultViewHolder(View itemView) {
            super(itemView);

            candidateText = itemView.findViewById(R.id.candidate);
            selectionNoText = itemView.findViewById(R.id.selection_no);

            cardView = itemView.findViewById(R.id.cv);
        }
    }
}

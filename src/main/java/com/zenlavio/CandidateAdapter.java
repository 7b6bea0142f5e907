/*
 * Shows candidate names as tappable cards and turns taps into a ranked selection held in static
 * fields of PollDetailed. Each tap on an unpicked card gives it the next rank, up to
 * maxSelections, and stores that rank in selectionOrder at the card's position. A tap can only
 * undo the latest rank, so ranks stay a gapless run from one to selectedCount. The card's number
 * view, hidden or shown, is what marks a row as picked, so the view and the shared array must
 * change together.
 */
package com.zenlavio;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class CandidateAdapter extends RecyclerView.Adapter<CandidateAdapter.CandidateViewHolder> {

    Context context;
    List<String> candidates;

    public CandidateAdapter(Context context, List<String> candidates) {
        this.context = context;
        // The list is kept by reference, not copied, and its positions are used directly as
        // indexes into PollDetailed.selectionOrder.
        this.candidates = candidates;
    }

    @Override
    public int getItemCount() {
        return candidates.size();
    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public void onBindViewHolder(@NonNull final CandidateViewHolder candidateViewHolder, final int position) {
        final String candidate = candidates.get(position);
        candidateViewHolder.candidateView.setText(candidate);
        candidateViewHolder.candidateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(candidateViewHolder.selectionNoView.getVisibility() == View.GONE){ //Not yet selected
                    // Once selectedCount equals maxSelections, taps on unpicked cards do nothing
                    // until a rank is undone.
                    if(PollDetailed.selectedCount>= PollDetailed.maxSelections) //If selection limit reached
                        return;
                    candidateViewHolder.selectionNoView.setVisibility(View.VISIBLE); //Show the selection number
                    // Pre-increment: with two picks already made, this card gets rank 3 and the
                    // count becomes 3.
                    PollDetailed.selectionOrder[position] = ++PollDetailed.selectedCount;
                    candidateViewHolder.selectionNoView.setText(Integer.toString(PollDetailed.selectionOrder[position]));
                    candidateViewHolder.cardView.setCardBackgroundColor(Color.parseColor(PollDetailed.selectedColor)); //Set selected candidate's colour
                    Log.d("mymy",PollDetailed.selectedColor+"");
                    candidateViewHolder.candidateView.setTextColor(context.getResources().getColor(R.color.white)); //Set selected candidate's name colour
                }
                else{ //Only the most recently selected candidate can be deselected
                    // With A ranked 1 and B ranked 2, tapping A is ignored, while tapping B resets
                    // its entry to 0 and the count to 1.
                    if(PollDetailed.selectionOrder[position] != PollDetailed.selectedCount)
                        return;
                    PollDetailed.selectionOrder[position] = 0;
                    PollDetailed.selectedCount--;
                    candidateViewHolder.selectionNoView.setVisibility(View.GONE); //Hide the selection number
                    candidateViewHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white)); //Reset candidate's colour
                    candidateViewHolder.candidateView.setTextColor(context.getResources().getColor(R.color.dark)); //Reset candidate's name colour
                }
            }
        });
    }

    @NonNull
    @Override
    public CandidateViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.candidate_card, viewGroup, false);
        return new CandidateViewHolder(itemView);
    }

    class CandidateViewHolder extends RecyclerView.ViewHolder{

        TextView candidateView;
        TextView selectionNoView;
        CardView cardView;

        public CandidateViewHolder(@NonNull View itemView) {
            super(itemView);
            candidateView = itemView.findViewById(R.id.candidate);
            selectionNoView = itemView.findViewById(R.id.selection_no);
            cardView = itemView.findViewById(R.id.cv);
        }

    }


}

/*
 * Adapts a list of items to RecyclerView cards that all use one layout resource, and leaves the
 * filling of each card to a Callback supplied by the caller. RecyclerView calls onCreateViewHolder
 * to inflate a card, then onBindViewHolder to pass that card and the item at its position to the
 * callback. Every mutator replaces or changes the items list and then calls notifyDataSetChanged,
 * so the whole list is rebound.
 */
package com.sylaro.socialpyre.type;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for the recycle card view
 */
public class RecycleCardAdapter<T> extends RecyclerView.Adapter<RecycleCardAdapter.CardViewHolder> {
    /**
     * The list constructors store the caller's list itself, so outside changes to it show up here
     * once the view is rebound.
     */
    protected List<T> items = null;
    protected int viewResource = 0;
    /**
     * When null, cards are shown as inflated, with no per-item binding.
     */
    protected Callback callback = null; /* Method to call when binding each card */

    /**
     * Implement this in the creating class
     */
    public interface Callback<T> {
        void onBind(View view, T item);
    }

    public RecycleCardAdapter(Context context, int viewResource){
        this.items = new ArrayList<>();
        this.viewResource = viewResource;
    }

    public RecycleCardAdapter(Context context, int viewResource, Callback callback){
        this.items = new ArrayList<>();
        this.viewResource = viewResource;
        this.callback = callback;
    }

    public RecycleCardAdapter(Context context, List<T> items, int viewResource){
        this.items = items;
        this.viewResource = viewResource;
        this.notifyDataSetChanged();
    }

    public RecycleCardAdapter(Context context, List<T> items, int viewResource, Callback callback){
        this.items = items;
        this.viewResource = viewResource;
        this.callback = callback;
        this.notifyDataSetChanged();
    }

    public void addItem(T item){
        this.items.add(item);
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the current list with the given one rather than appending to it.
     */
    public void addItems(List<T> items){
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void removeItem(T item){
        // Works on a copy, so a list handed in by a caller is left unchanged. List.remove drops
        // only the first element equal to item and does nothing if none matches.
        ArrayList<T> newList = new ArrayList<>(this.items);
        newList.remove(item);
        this.items = newList;
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<T> getItems(){
        return this.items;
    }

    public void clear(){
        this.items = new ArrayList<>();
        this.notifyDataSetChanged();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated with no parent, so the root layout params from the XML are not
        // applied; the next line sets full width and content height instead.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(this.viewResource, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        T item = this.items.get(position);
        View card = holder.itemView;
        if(this.callback != null){
            this.callback.onBind(card, item);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    static class CardViewHolder extends RecyclerView.ViewHolder{
        public CardViewHolder(View view){
            super(view);
        }
    }
}

/*
 * Lists entry class names in a grid and starts the one the user picks. onCreate filters the names
 * once into entries, and onStart puts an EntryAdapter on the list when it has none. A tap goes
 * through openEntry, which starts a screen by its class name or runs Market289924's link. Titles
 * come from string resources looked up by each entry's name.
 */
package com.mivorio.dev717264.app887919;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the app's entries in a grid. A tap opens the entry's screen, or runs the store link for
 * the Market289924 entry. The activity's own entry is left out.
 */
public abstract class MivorioRecyclerActivity extends AppCompatActivity {

    /** Entry class names, relative to the package. */
    public abstract String[] getActivityNames();

    private DetachingRecyclerView recyclerView;
    /**
     * Filled once in onCreate; adapter positions index into it.
     */
    private final List<String> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_main);

        // The names are relative, so the package name plus a dot gives the full class name. The
        // entry classes must therefore sit directly in the app's package.
        String packageName = getPackageName() + ".";
        for (String name : getActivityNames()) {
            if (!getClass().getName().equals(packageName + name)) {
                entries.add(name);
            }
        }

        recyclerView = (DetachingRecyclerView) findViewById(R.id.recycler);
        // The column count comes from a resource, so it can differ from one device configuration
        // to another.
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The view drops its adapter when detached, so it is set again here.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EntryAdapter());
        }
    }

    /** Opens the entry: a screen by its class name, or the store link of Market289924. */
    void openEntry(String name) {
        // Market289924 is matched by its simple class name and is run, not started as a screen.
        if (name.equals(Market289924.class.getSimpleName())) {
            new Market289924().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
        }
    }

    /** The entry's title is its string NAME_activity_title, or the name when it has none. */
    String getEntryTitle(String name) {
        // getIdentifier returns 0 when there is no such string. Example: "Audio460555" looks up
        // Audio460555_activity_title.
        int id = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
        return id != 0 ? getString(id) : name;
    }

    static final class EntryHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        EntryHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.entry_image);
            title = (TextView) view.findViewById(R.id.entry_title);
        }
    }

    final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_entry, parent, false);
            final EntryHolder holder = new EntryHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's current position is read at tap time, because positions can
                    // change after binding. NO_POSITION, as while an item is being removed, is
                    // ignored.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        openEntry(entries.get(position));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            holder.title.setText(getEntryTitle(entries.get(position)));
            // Every entry shows the same drawable, which Glide loads into the recycled image view.
            Glide.with(MivorioRecyclerActivity.this).load(R.drawable.dashboard_entry_art).into(holder.image);
            // The fade-in is posted to the item view, so it starts after the bind, and again each
            // time the holder is bound.
            holder.itemView.post(new AnimationStarter(holder.itemView,
                    AnimationUtils.loadAnimation(MivorioRecyclerActivity.this, android.R.anim.fade_in)));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}

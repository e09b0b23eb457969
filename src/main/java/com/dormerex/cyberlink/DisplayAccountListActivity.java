/*
 * Lists stored accounts in a vertical RecyclerView filled by AccountListViewAdapter. It extends
 * AppCompatActivity directly, so it neither registers with the worker coordinator nor receives
 * worker callbacks.
 */
package com.dormerex.cyberlink;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DisplayAccountListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_message);


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_user_accounts);
        // Tells RecyclerView that item changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AccountListViewAdapter(this));
    }

}

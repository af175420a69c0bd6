/*
 * Shows one issue as a page. newInstance packs the page position, page count and issue id into the
 * arguments bundle, onCreate reads them back, and onCreateView looks the issue up in
 * IssueRepository and fills the cell layout from its fields. Tapping the whole page or its inner
 * scroll-view child opens rmservice_detail for the same issue id with request code 200, started
 * through the hosting activity.
 */
package com.talvero.rmappsuite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.inspection.model.PropertyItem;
import app.util.DateFormatter;
import app.util.DetailTableBuilder;

import com.talvero.rmappsuite.IssueRepository;
import com.talvero.rmappsuite.R;
import com.talvero.rmappsuite.rmservice_detail;

public class IssueFragment extends Fragment {

    private int pageNumber;
    private int totalPages;
    private int issueSystemId;

    /**
     * nPageNumber is zero-based and is shown as nPageNumber + 1. The values travel in the
     * arguments bundle because Android keeps that bundle when it recreates the fragment.
     */
    public static IssueFragment newInstance(int nPageNumber, int nTotalPages, int nSystemID){
        IssueFragment fragment = new IssueFragment();
        Bundle args = new Bundle();
        args.putInt("pageNumber", nPageNumber);
        args.putInt("totalPages", nTotalPages);
        args.putInt("issueSystemID", nSystemID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Needs the bundle set by newInstance; getArguments() returns null for a fragment created
        // any other way, and these getInt calls would then throw.
        pageNumber = getArguments().getInt("pageNumber");
        totalPages = getArguments().getInt("totalPages");
        issueSystemId = getArguments().getInt("issueSystemID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The layout is filled from whatever getIssueById returns; if it returns null, the
        // pItem.number read below throws.
        PropertyItem pItem = IssueRepository.getIssueById(issueSystemId);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.rmservice_map_cell, container, false);
        TextView txtMapHeader = (TextView) rootView.findViewById(R.id.txtMapHeader);

        //* Set values to the list
        txtMapHeader.setText(String.format("Issue %d: %s", pItem.number, pItem.displayName));
        ((TextView)rootView.findViewById(R.id.txtDesc)).setText(pItem.street);
        ((TextView)rootView.findViewById(R.id.txtAge)).setText(pItem.getElapsedTime());
        ((TextView)rootView.findViewById(R.id.txtOpened)).setText(DateFormatter.formatDateTime(pItem.startDate));
        ((TextView)rootView.findViewById(R.id.txtPriority)).setText(pItem.endDate);
        ((TextView)rootView.findViewById(R.id.txtLinks)).setText(pItem.firstName);

        ((TextView)rootView.findViewById(R.id.txtStatus)).setText(pItem.phone);
        ((TextView)rootView.findViewById(R.id.txtDue)).setText(DateFormatter.formatDate(pItem.city));
        ((TextView)rootView.findViewById(R.id.txtAssigned)).setText(pItem.building);

        TextView txtPageCount = (TextView)rootView.findViewById(R.id.txtPageCount);
        // Turns the zero-based page index into a 1-based label, e.g. pageNumber 2 with totalPages
        // 5 gives "3 of 5".
        txtPageCount.setText(String.format("%d of %d", pageNumber + 1, totalPages));

        // Populate contact table
        DetailTableBuilder.populate(pItem, (LinearLayout) rootView.findViewById(R.id.contactLinearLayout), getContext());

        // Where to drop in the task/detail screen...
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), rmservice_detail.class);
                intent.putExtra("systemID", issueSystemId);
                // Started from the activity, not the fragment, so the result with code 200 reaches
                // the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 200);
            }
        });

        // Where to drop in the inner cell/detail screen...
        View internalCellView = rootView.findViewById(R.id.cellScrollViewChildLayout);
        // Repeats the root listener so taps on the inner scroll-view child open the same detail
        // screen.
        internalCellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), rmservice_detail.class);
                intent.putExtra("systemID", issueSystemId);
                getActivity().startActivityForResult(intent, 200);
            }
        });

        // Return the root view
        return rootView;
    }
}

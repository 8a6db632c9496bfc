/*
 * Draws a line chart of one allergy's values over a weekly or monthly range for the current
 * locality. refreshData pulls both ranges from the application into the data array and may
 * preselect a spinner entry before drawing. refreshGraph renders the pair picked by range and
 * selectedAllergy. Range buttons and the spinner only change that pair and redraw. refreshData
 * must run before any redraw, because refreshGraph reads data[range] without a null check. It runs
 * in onCreateView after the listeners are attached, and again on every data set change.
 */
package com.zallalin.meteoallergie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallalin.meteoallergie.data.AllergyData;
import com.zallalin.meteoallergie.widget.LinearChart;

public class GraphFragment extends BaseFragment{

    private static final int WEEKLY = 0;
    private static final int MONTHLY = 1;

    /**
     * Per-allergy thresholds: column 1 is the warning level used for preselection, columns 0 to 2
     * become the chart's level lines, and column 3 scales the chart maximum.
     */
    private Allergies allergies;
    /**
     * Indexed by WEEKLY and MONTHLY, so the range value picks the data set directly.
     */
    private AllergyData[] data = new AllergyData[2];

    private TextView location;
    private Spinner allergySelector;
    private LinearChart allergyGraph;
    private View weeklyButton, monthlyButton;

    private int range = WEEKLY;

    /**
     * Row index into both data[range].values and allergies.allergyValues. It changes only through
     * the spinner listener, via changeAllergy.
     */
    private int selectedAllergy = 0;

    public GraphFragment() {
    }

    public static GraphFragment newInstance() {
        Bundle args = new Bundle();
        GraphFragment fragment = new GraphFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allergies = new Allergies(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        location = (TextView)rootView.findViewById(R.id.location);
        allergySelector = (Spinner)rootView.findViewById(R.id.allergy_selector);
        allergyGraph = (LinearChart)rootView.findViewById(R.id.allergy_graph);

        weeklyButton = rootView.findViewById(R.id.weekly_button);
        monthlyButton = rootView.findViewById(R.id.monthly_button);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.allergy_array, R.layout.allergy_spinner_item);
        adapter.setDropDownViewResource(R.layout.allergy_spinner_dropdown_item);
        allergySelector.setAdapter(adapter);

        weeklyButton.setSelected(true);
        monthlyButton.setSelected(false);

        allergyGraph.clear();

        weeklyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeekly();
            }
        });
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthly();
            }
        });
        allergySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                changeAllergy(pos, parent.getItemAtPosition(pos).toString());
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        refreshData();

        return rootView;
    }

    @Override
    public void onDataSetChanged() {
        refreshData();

    }

    private void refreshData() {
        MAllergyApp app = getApplication();

        location.setText(app.getLocality());

        // Both ranges are loaded up front so switching range only redraws, without asking the
        // application again.
        data[WEEKLY] = app.getWeeklyAllergies();
        data[MONTHLY] = app.getMonthlyAllergies();

        // Preselect the first allergy that reaches its warning level
        boolean selection = false;
        AllergyData currentData = data[range];
        // The scan covers every row except the last two. For each row it checks every point and
        // stops at the first point at or above that row's column-1 threshold. setSelection only
        // moves the spinner. selectedAllergy changes later, when the spinner's listener calls
        // changeAllergy.
        for (int a = 0; !selection && a < currentData.values.length-2; a++ ){
            for (int p = 0; !selection && p < currentData.values[a].length; p++) {
                if (currentData.values[a][p] >= allergies.allergyValues[a][1]) {
                    allergySelector.setSelection(a);
                    selection = true;
                }
            }
        }

        refreshGraph();

    }

    private void changeAllergy(int index, String newAllergy) {
        // A redraw is skipped when the spinner reports the row already shown, for example when the
        // preselection lands on the current row.
        if (selectedAllergy != index) {
            selectedAllergy = index;
            refreshGraph();
        }
    }

    private void refreshGraph() {
        // The top of the chart is 90% of the allergy's column-3 value. For example, a column-3
        // value of 10 gives a maximum of 9.0.
        allergyGraph.setMax(allergies.allergyValues[selectedAllergy][3] * 0.9f);
        allergyGraph.setLevels(allergies.allergyValues[selectedAllergy][0], allergies.allergyValues[selectedAllergy][1], allergies.allergyValues[selectedAllergy][2]);
        AllergyData currentData = data[range];
        // There is one point per title. Each label is paired with the selected allergy's value at
        // the same index, so each values row must be at least as long as titles.
        LinearChart.Point[] points = new LinearChart.Point[currentData.titles.length];

        for (int p = 0; p < currentData.titles.length; p++) {
            points[p] = new LinearChart.Point(currentData.titles[p], currentData.values[selectedAllergy][p]);
            System.out.println(currentData.values[selectedAllergy][p]);
        }
        allergyGraph.setData(points);
    }

    private void showWeekly() {
        // The button highlight is updated even when the range is unchanged, but the chart is
        // redrawn only on an actual switch.
        weeklyButton.setSelected(true);
        monthlyButton.setSelected(false);
        if (range != WEEKLY) {
            range = WEEKLY;
            refreshGraph();
        }
    }

    private void showMonthly() {
        monthlyButton.setSelected(true);
        weeklyButton.setSelected(false);
        if (range != MONTHLY) {
            range = MONTHLY;
            refreshGraph();
        }
    }

    @Override
    public int getActionId() {
        return R.id.action_graph;
    }

    @Override
    public int getTabId() {
        return R.id.tab_graph;
    }
}

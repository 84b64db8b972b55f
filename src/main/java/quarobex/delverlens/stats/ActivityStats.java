/*
 * Builds a statistics screen for a set of collection rows whose ids arrive as a ready-made SQL
 * list string. onCreate reads that string and the pile name from the launching Intent, or from the
 * state bundle after recreation. It then runs three queries against the shared readable database:
 * mana costs grouped by mana value, one summed row of current and past prices, and a per-row scan
 * that tallies types, rarities, colors, mana value bars and land mana production. The results fill
 * text views and three MPAndroidChart charts, and ChartMarkerView supplies the popup that the
 * price and land charts show on touch.
 */
package quarobex.delverlens.stats;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.DatabaseHelper;
import app.prices.PriceManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import quarobex.delverlens.R;
import quarobex.delverlens.util.LensUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityStats extends AppCompatActivity {

	//ReadonlySQLite database object
	SQLiteDatabase sc;
	//Card ids used in the query, passed to this activity during creation
	String cardIds;
	//Name of the pile
	String cardName;

	//Pie chart with used lands
	PieChart landChart;
	//Bar chart with Mana value distribution
	BarChart cmcChart;
	//Line chart with price history
	LineChart priceChart;

	//Counts of card types
	TextView typeText;
	//Counts of rarities
	TextView rarityText;
	//Header with pile name and card count
	TextView headerText;
	//TextViews used to display color distribution
	TextView colorLabel1, colorLabel2, colorLabel3, colorLabel4, colorLabel5, colorLabel6, colorLabel7;
	//TextViews used to display color count
	TextView colorCount1, colorCount2, colorCount3, colorCount4, colorCount5, colorCount6, colorCount7;
	//TextViews used to display each mana value
	TextView cmcText1, cmcText2, cmcText3, cmcText4, cmcText5, cmcText6;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);

		priceChart = findViewById(R.id.statsPrice);
		cmcChart = findViewById(R.id.statsCMC);
		landChart = findViewById(R.id.statsLandProd);

		typeText = findViewById(R.id.statsType);
		rarityText = findViewById(R.id.statsRarity);
		headerText = findViewById(R.id.statsHeader);

		colorLabel1 = findViewById(R.id.colorStats1);
		colorCount1 = findViewById(R.id.colorStatsText1);
		colorLabel2 = findViewById(R.id.colorStats2);
		colorCount2 = findViewById(R.id.colorStatsText2);
		colorLabel3 = findViewById(R.id.colorStats3);
		colorCount3 = findViewById(R.id.colorStatsText3);
		colorLabel4 = findViewById(R.id.colorStats4);
		colorCount4 = findViewById(R.id.colorStatsText4);
		colorLabel5 = findViewById(R.id.colorStats5);
		colorCount5 = findViewById(R.id.colorStatsText5);
		colorLabel6 = findViewById(R.id.colorStats6);
		colorCount6 = findViewById(R.id.colorStatsText6);
		colorLabel7 = findViewById(R.id.colorStats7);
		colorCount7 = findViewById(R.id.colorStatsText7);

		cmcText1 = findViewById(R.id.colorCMC1);
		cmcText2 = findViewById(R.id.colorCMC2);
		cmcText3 = findViewById(R.id.colorCMC3);
		cmcText4 = findViewById(R.id.colorCMC4);
		cmcText5 = findViewById(R.id.colorCMC5);
		cmcText6 = findViewById(R.id.colorCMC6);


		// The price query later reads prices.price, which in SQLite means a table named price in a
		// database attached as prices, so this connection must have that database attached.
		sc = DatabaseHelper.getInstance(this).getReadableDatabase();
		//Get list of card ids to process
		cardIds = "";
		// A fresh launch reads the Intent extras, while a recreated activity reads the bundle keys
		// written by onSaveInstanceState under the same names. cardIds is pasted directly after
		// "IN ", so it must already be a parenthesised list such as "(3,7,9)".
		if(savedInstanceState == null){
			//Pobierz listę cardIDków do przetworzenia
			Intent intent = getIntent();
			cardIds = intent.getStringExtra("quarobex.delverlens.ACTIVITYSTATS_CARDIDS");
			cardName = intent.getStringExtra("quarobex.delverlens.ACTIVITYSTATS_NAME");

			// The return is needed because finish() does not stop onCreate, and the queries below
			// would run with an empty or null id list.
			if(cardIds == null || cardIds.isEmpty()) {
				finish();
				return;
			}
		} else {
			cardIds = savedInstanceState.getString("quarobex.delverlens.ACTIVITYSTATS_CARDIDS");
			cardName = savedInstanceState.getString("quarobex.delverlens.ACTIVITYSTATS_NAME");

			if(cardIds == null || cardIds.isEmpty()) {
				finish();
				return;
			}
		}

		//Price formatter used for chart labels
		final PriceManager.PriceFormatter formatter =
			new PriceManager.PriceFormatter(this);

		//CMC distribution part

		Cursor cur = sc.rawQuery(
			"SELECT DISTINCT SUM(cards.quantity), data_names.mana, data_names.cmana FROM cards " +
				"JOIN data_cards ON cards.card = data_cards._id " +
				"JOIN data_names ON data_cards.name = data_names._id " +
				"WHERE cards._id IN " + cardIds + " " +
				"GROUP BY data_names.cmana, data_names.mana " +
				"ORDER BY data_names.cmana, data_names.color",
			null);


		// Each row is one distinct mana cost with its summed quantity. On an empty result
		// moveToFirst leaves the cursor after the last row, so the loop body never runs.
		cur.moveToFirst();
		// Slots 0 to 5 hold mana values 1 to 6+, each starting with its bold heading, and
		// ManaQuantity keeps the matching copy counts.
		String[] ManaList = new String[]{"<b>Mana Value 1</b>", "<b>Mana Value 2</b>",
			"<b>Mana Value 3</b>", "<b>Mana Value 4</b>", "<b>Mana Value 5</b>", "<b>Mana Value 6+</b>"};
		int[] ManaQuantity = new int[]{0, 0, 0, 0, 0, 0};


		while(!cur.isAfterLast()){
			// Mana values above 6 are clamped into the 6+ slot, for example 8 becomes 6 and lands
			// in index 5. Rows with mana value 0 or an empty mana cost are skipped.
			int na = Math.min(cur.getInt(2), 6);
			if ((na > 0) && (!cur.getString(1).isEmpty())) {
				// Each slot starts with a non-empty heading, so every entry gets its own indented
				// line below the heading.
				if (!ManaList[na-1].isEmpty())
					ManaList[na-1] = ManaList[na-1] + "<br>&nbsp;&nbsp;";
				// For example, a row (3, "{1}{G}{G}", 3) appends "3x {1}{G}{G}" to slot 2 and adds
				// 3 to ManaQuantity[2].
				ManaList[na-1] = ManaList[na-1] + cur.getString(0) + "x " + cur.getString(1);
				ManaQuantity[na-1] += cur.getInt(0);
			}
			cur.moveToNext();
		}
		cur.close();
		// Converts 15dp to pixels for the size argument passed to LensUtils.toHtmlWithSymbols
		// below.
		int txtSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
					getResources().getDisplayMetrics());
		// Each view shows the bucket total first, e.g. "5x" followed by the heading and the
		// per-cost lines.
		cmcText1.setText(LensUtils.toHtmlWithSymbols(this, ManaQuantity[0] + "x " + ManaList[0], txtSize));
		cmcText2.setText(LensUtils.toHtmlWithSymbols(this, ManaQuantity[1] + "x " + ManaList[1], txtSize));
		cmcText3.setText(LensUtils.toHtmlWithSymbols(this, ManaQuantity[2] + "x " + ManaList[2], txtSize));
		cmcText4.setText(LensUtils.toHtmlWithSymbols(this, ManaQuantity[3] + "x " + ManaList[3], txtSize));
		cmcText5.setText(LensUtils.toHtmlWithSymbols(this, ManaQuantity[4] + "x " + ManaList[4], txtSize));
		cmcText6.setText(LensUtils.toHtmlWithSymbols(this, ManaQuantity[5] + "x " + ManaList[5], txtSize));


		// Returns one aggregate row. Column 0 is today's total: a positive stored cards.price
		// wins, otherwise the foil or non-foil market price is used, times the exchange rate.
		// Columns 1 to 5 sum the 1, 7, 30, 90 and 365 day changes. Column 6 sums acquired prices,
		// and column 7 counts rows with no acquired price. The LEFT JOIN keeps cards that have no
		// price row, and their NULL prices drop out of the SUMs.
		cur = sc.rawQuery(
			"SELECT " +
				"SUM(cards.quantity * (CASE WHEN cards.price > 0 THEN cards.price ELSE " +
				"(CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil ELSE prices.price.price END)" +
				"*" + PriceManager.exchangeRate + " END))," +
				"SUM(cards.quantity * (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil_1d ELSE prices.price.price_1d END)*" + PriceManager.exchangeRate + ")," +
				"SUM(cards.quantity * (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil_7d ELSE prices.price.price_7d END)*" + PriceManager.exchangeRate + ")," +
				"SUM(cards.quantity * (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil_30d ELSE prices.price.price_30d END)*" + PriceManager.exchangeRate + ")," +
				"SUM(cards.quantity * (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil_90d ELSE prices.price.price_90d END)*" + PriceManager.exchangeRate + ")," +
				"SUM(cards.quantity * (CASE WHEN (cards.foil OR data_cards.foil) == 1 THEN prices.price.price_foil_365d ELSE prices.price.price_365d END)*" + PriceManager.exchangeRate + ")," +
				"SUM(cards.quantity * cards.price_acquired)," +
				"SUM((CASE WHEN cards.price_acquired == 0 THEN 1 ELSE 0 END))" +
				" FROM cards JOIN data_cards ON cards.card = data_cards._id " +
				"LEFT JOIN prices.price ON data_cards._id = prices.price.card " +
				"WHERE cards._id IN " + cardIds, null);

		// An aggregate query without GROUP BY always yields exactly one row, even when no card
		// matches.
		cur.moveToFirst();
		List<ILineDataSet> priceHistory = new ArrayList<>();

		// The acquired total is drawn as a flat line from x 0 to x 45, spanning the same range as
		// the history points.
		if (cur.getInt(7) == 0) { // every card has an acquired price
			List<Entry> acquired = new ArrayList<>();
			acquired.add(new Entry(0, cur.getFloat(6)));
			acquired.add(new Entry(45, cur.getFloat(6)));
			LineDataSet acquiredDataSet = new LineDataSet(acquired, "Acquired Price");
			acquiredDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
			acquiredDataSet.setColor(Color.parseColor("#1B5E20"));
			acquiredDataSet.setCircleColor(Color.parseColor("#1B5E20"));
			acquiredDataSet.setCircleRadius(6);
			acquiredDataSet.setValueTextSize(10f);
			acquiredDataSet.setDrawCircleHole(false);
			acquiredDataSet.setValueFormatter(new ValueFormatter() {
				@Override
				public String getFormattedValue(float value) {
					return formatter.format(value);
				}
			});
			priceHistory.add(acquiredDataSet);
		}

		List<Entry> todayList = new ArrayList<>();
		float todayValue = cur.getFloat(0);
		todayList.add(new Entry(45, todayValue));
		float thenValue;
		thenValue = todayValue-cur.getFloat(1);
		todayList.add(new Entry(40, thenValue)); // yesterday
		// A zero change sum reuses the previous point's value. For example, a zero 7-day change
		// puts 98 at x 30 as well. The yesterday point has no such check.
		if(cur.getFloat(2) != 0) // if values are 0, keep the old one
			thenValue = todayValue - cur.getFloat(2);
		todayList.add(new Entry(30, thenValue)); // week ago
		if(cur.getFloat(3) != 0)
			thenValue = todayValue - cur.getFloat(3);
		todayList.add(new Entry(20, thenValue)); // month ago
		if(cur.getFloat(4) != 0)
			thenValue = todayValue - cur.getFloat(4);
		todayList.add(new Entry(10, thenValue)); // three months ago
		if(cur.getFloat(5) != 0)
			thenValue = todayValue - cur.getFloat(5);
		todayList.add(new Entry(0, thenValue)); // a year ago

		// sort the xValues in ascending order before adding to the dataset
		Collections.sort(todayList, (entry1, entry2) -> (int) entry1.getX() - (int) entry2.getX());

		LineDataSet todayDataSet = new LineDataSet(todayList, "Price history");
		todayDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		todayDataSet.setColor(Color.parseColor("#1565C0"));
		todayDataSet.setCircleColor(Color.parseColor("#1565C0"));
		todayDataSet.setCircleRadius(6);
		todayDataSet.setValueTextSize(10f);
		todayDataSet.setDrawCircleHole(false);
		todayDataSet.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return formatter.format(value);
			}
		});
		priceHistory.add(todayDataSet);
		cur.close();

		//Price history
		priceChart.setTouchEnabled(true);
		priceChart.setPinchZoom(false);
		priceChart.setDoubleTapToZoomEnabled(false);
		// The marker shows the touched point's value through the price formatter.
		priceChart.setMarker(new ChartMarkerView(this));
		priceChart.getDescription().setText("");
		priceChart.setDrawGridBackground(false);
		priceChart.getAxisRight().setEnabled(false);
		priceChart.getAxisLeft().setDrawLabels(true);
		priceChart.getXAxis().setDrawGridLines(true);
		// The range from -2 to 47 leaves margin around the outermost points at 0 and 45.
		priceChart.getXAxis().setAxisMaximum(47f);
		priceChart.getXAxis().setAxisMinimum(-2f);
		priceChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		priceChart.getXAxis().setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				// Only the six point positions get names; any other tick value falls back to its
				// number.
				switch ((int) value) {
					case 0:
						return "Last year";
					case 10:
						return "90 days";
					case 20:
						return "30 days";
					case 30:
						return "7 days";
					case 40:
						return "Yesterday";
					case 45:
						return "Today";
					default:
						return "" + value;
				}
			}
		});
		LineData priceData = new LineData(priceHistory);
		priceChart.setData(priceData);
		priceChart.invalidate();
		// thenValue ends as the year-ago point, or the last fallback value. When there is no price
		// data at all, today and every change are 0, so it is 0 and the chart is hidden.
		if(thenValue == 0)
			priceChart.setVisibility(View.GONE);

		//Card types part
		String q = "SELECT cards.quantity,data_names.cmana,data_names.type_code,data_cards.rarity,data_names.color,data_names.rules,data_names.type FROM cards " +
			"JOIN data_cards ON cards.card = data_cards._id " +
			"JOIN data_names ON data_cards.name = data_names._id " +
			"WHERE cards._id IN " + cardIds;
		// Columns per row: 0 quantity, 1 mana value, 2 type code, 3 rarity, 4 color mask, 5 rules
		// text, 6 type line.
		cur = sc.rawQuery(q, null);
		cur.moveToFirst();

		//List containing entries for bar chart
		List<float[]> res = new ArrayList<>();
		// One array per mana value bucket 1 to 6+. Each array holds one slot per color category in
		// colorList order and later becomes a stacked bar.
		for (int i = 0; i < 6; i++) {
			//float[] has 7 elements, one for each color category
			res.add(new float[]{0,0,0,0,0,0,0});
		}


		//Card type counts
		int[] CardTypes = new int[]{0, 0, 0, 0, 0};
		//Rarity counts
		int[] CardRarity = new int[]{0, 0, 0, 0, 0};
		// Uses the same seven color categories as colorList, indexed by the mapped color value.
		int[] CardColors = new int[]{0, 0, 0, 0, 0, 0, 0};

		//Land production pie chart values
		//W, U, B, R, G, Colorless
		int[] LandProduction = new int[]{0, 0, 0, 0, 0, 0};

		// cardCount sums quantities of every row. totalCMC only sums cards that pass the mana
		// value and color filter below.
		int cardCount = 0;
		int landCount = 0;
		int landWithManaProduction = 0;
		int totalCMC = 0;

		//Colors textview labels
		String[] colorList = new String[]{"Colorless", "White", "Blue", "Black", "Red", "Green", "Multicolor"};
		// Index-aligned with colorList and with the segments of each stacked bar.
		String[] colorListHtml = new String[]{"#BDBDBD", "#FFF176", "#2196F3", "#212121", "#EF5350", "#4CAF50", "#673AB7"};

		//Increase appropriate values in list by quantity of card and set bar charts

		while(!cur.isAfterLast()) {
			cardCount = cardCount + cur.getInt(0);

			int type_code = cur.getInt(2);
			// The clamp only picks the bar bucket; totalCMC uses the unclamped value.
			int na = Math.min(cur.getInt(1), 6);
			int nco = cur.getInt(4);
			// The color is a bit mask, and masks of 32 or more are left out. Single bits 1, 2, 4,
			// 8 and 16 map to White through Green, 0 to Colorless, and any other mask to
			// Multicolor. For example, 6 has two bits set and maps to 6.
			if ((na > 0) && (nco < 32)) {//Only take cards with mana cost and color into account
				switch(nco) { //there might be a prettier way to do this but I'm too lazy tbh
					case 0: nco = 0; break;
					case 1: nco = 1; break;
					case 2: nco = 2; break;
					case 4: nco = 3; break;
					case 8: nco = 4; break;
					case 16: nco = 5; break;
					default: nco = 6; break; //anything that is not a power of 2 has more than one color
				}

				CardColors[nco] = CardColors[nco] + cur.getInt(0);
				res.get(na-1)[nco] += cur.getInt(0);
				// An 8-cost card adds 8 per copy here, even though its bar goes in the 6+ bucket.
				totalCMC += (cur.getInt(1) * cur.getInt(0));
			}

			// Index order is creatures, other, enchantments, instants, lands, and typeText prints
			// the counts in this order. Index 1 catches every unlisted code.
			switch(type_code){
				case 1://Creatures
					CardTypes[0] += cur.getInt(0);
					break;
				case 4://Enchantment
					CardTypes[2] += cur.getInt(0);
					break;
				case 5://Instant
					CardTypes[3] += cur.getInt(0);
					break;
				case 7://Lands
					CardTypes[4] += cur.getInt(0);
					break;
				default://Other
					CardTypes[1] += cur.getInt(0);
					break;
			}

			// C and L share the common slot, and any other letter counts in slot 4.
			String rar = cur.getString(3).toUpperCase();
			switch(rar){
				case "M": CardRarity[0] += cur.getInt(0); break;
				case "R": CardRarity[1] += cur.getInt(0); break;
				case "U": CardRarity[2] += cur.getInt(0); break;
				case "C":
				case "L": CardRarity[3] += cur.getInt(0); break;
				default: CardRarity[4] += cur.getInt(0); break;
			}
			//Check if card is a land
			if(type_code == 7){
				//Add to land count
				landCount = landCount + cur.getInt(0);

				//Land's rules text
				String Rulings = cur.getString(5);
				String type = cur.getString(6);
				// Lands whose rules mention any color add to all five colored slots but not to
				// colorless.
				if (Rulings.toLowerCase().contains("any color")) {
					landWithManaProduction = landWithManaProduction + cur.getInt(0);
					//Prod land
					for (int i = 0; i < 5; i++)
						LandProduction[i] += cur.getInt(0);
				} else {
					// The flag makes a land that makes several colors count once toward
					// landWithManaProduction, while each matched color slot still gets the
					// quantity. For example, 2 copies of a {W}{U} land add 2 to the total, 2 to
					// White and 2 to Blue.
					boolean ActiveFetch = false;
					// A color matches either on its mana symbol in the rules text or on its basic
					// land type in the type line.
					if (Rulings.contains("{W}") || type.contains("Plains")) {
						ActiveFetch = true;

						landWithManaProduction = landWithManaProduction + cur.getInt(0);
						LandProduction[0] += cur.getInt(0);
					}
					if (Rulings.contains("{U}") || type.contains("Island")) {
						if(!ActiveFetch) landWithManaProduction = landWithManaProduction + cur.getInt(0);
						ActiveFetch = true;
							LandProduction[1] += cur.getInt(0);
					}
					if (Rulings.contains("{B}") || type.contains("Swamp")) {
						if(!ActiveFetch) landWithManaProduction = landWithManaProduction + cur.getInt(0);
						ActiveFetch = true;
							LandProduction[2] += cur.getInt(0);
					}
					if (Rulings.contains("{R}") || type.contains("Mountain")) {
						if(!ActiveFetch) landWithManaProduction = landWithManaProduction + cur.getInt(0);
						ActiveFetch = true;
							LandProduction[3] += cur.getInt(0);
					}
					if (Rulings.contains("{G}") || type.contains("Forest")) {
						if(!ActiveFetch) landWithManaProduction = landWithManaProduction + cur.getInt(0);
						ActiveFetch = true;
							LandProduction[4] += cur.getInt(0);
					}
					// This check comes last, so it does not need to set the flag.
					if(Rulings.contains("{C}")) {
						if (!ActiveFetch) landWithManaProduction = landWithManaProduction + cur.getInt(0);
							LandProduction[5] += cur.getInt(0);
					}
				}
			}
			cur.moveToNext();
		}
		cur.close();

		// An empty name leaves only the card count in the header.
		if(cardName.isEmpty())
			headerText.setText(Html.fromHtml(cardCount + " cards"));
		else
			headerText.setText(Html.fromHtml("<b>" + cardName + "</b> ― " + cardCount + " cards"));


		//Set text labels and values in lists
		String typeString = "" + CardTypes[0];
		// One count per line in CardTypes order, followed by the average mana value line.
		for (int i = 1; i < 5; i++)
			typeString = typeString + "\n" + CardTypes[i];
		// The average divides totalCMC by the non-land card count. For example, 60 over 40 cards
		// with 16 lands gives 60/24 = 2.50. A dash appears when there is no mana value or every
		// card is a land.
		if (totalCMC > 0 && cardCount > landCount)
			typeString = typeString + "\n" + String.format("%.2f", ((float) totalCMC / ((float) cardCount - landCount)));
		else
			typeString = typeString + "\n—";
		typeText.setText(typeString);

		String rarString = "" + CardRarity[0];
		for (int i = 1; i < 5; i++)
			rarString = rarString + "\n" + CardRarity[i];
		rarityText.setText(rarString);

		//Set color text labels, html must be used
		colorLabel1.setText(Html.fromHtml(colorList[0] + " <span style=\"color: #BDBDBD\">⬤</span>"));
		colorLabel2.setText(Html.fromHtml(colorList[1] + " <span style=\"color: #FFF176\">⬤</span>"));
		colorLabel3.setText(Html.fromHtml(colorList[2] + " <span style=\"color: #2196F3\">⬤</span>"));
		colorLabel4.setText(Html.fromHtml(colorList[3] + " <span style=\"color: #212121\">⬤</span>"));
		colorLabel5.setText(Html.fromHtml(colorList[4] + " <span style=\"color: #EF5350\">⬤</span>"));
		colorLabel6.setText(Html.fromHtml(colorList[5] + " <span style=\"color: #4CAF50\">⬤</span>"));
		colorLabel7.setText(Html.fromHtml(colorList[6] + " <span style=\"color: #673AB7\">⬤</span>"));

		colorCount1.setText(String.valueOf(CardColors[0]));
		colorCount2.setText(String.valueOf(CardColors[1]));
		colorCount3.setText(String.valueOf(CardColors[2]));
		colorCount4.setText(String.valueOf(CardColors[3]));
		colorCount5.setText(String.valueOf(CardColors[4]));
		colorCount6.setText(String.valueOf(CardColors[5]));
		colorCount7.setText(String.valueOf(CardColors[6]));


		//Setup cmc bar chart, x values start at mana value 1
		int na = 0;
		// The pre-increment puts bars at x 1 to 6, and each float array is drawn as stacked
		// segments colored in colorListHtml order.
		ArrayList<BarEntry> yVals1 = new ArrayList<>();
		for(float[] entry : res)
			yVals1.add(new BarEntry(++na, entry));
		BarDataSet set1 = new BarDataSet(yVals1, "Mana Value");
		set1.setDrawValues(false);
		set1.setColors(Color.parseColor(colorListHtml[0]), Color.parseColor(colorListHtml[1]), Color.parseColor(colorListHtml[2]),
			Color.parseColor(colorListHtml[3]), Color.parseColor(colorListHtml[4]), Color.parseColor(colorListHtml[5]),
			Color.parseColor(colorListHtml[6]));
		BarData data = new BarData(set1);
		data.setDrawValues(false);

		data.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return String.valueOf((int) value);
			}
		});

		cmcChart.setTouchEnabled(false);
		cmcChart.getDescription().setText("Mana Value");
		cmcChart.getLegend().setEnabled(false);
		cmcChart.setDrawGridBackground(false);
		cmcChart.getAxisRight().setEnabled(false);
		cmcChart.getXAxis().setDrawGridLines(false);
		cmcChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		cmcChart.getXAxis().setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				// Position 6 is labelled "(6+)" to match the clamp used when filling the buckets.
				if((int) value == 6)
					return "(6+)";
				return "(" + (int) value + ")";
			}
		});
		cmcChart.setData(data);
		// With no counted mana value the chart is hidden.
		if(totalCMC == 0)
			cmcChart.setVisibility(View.GONE);

		ArrayList<PieEntry> entries = new ArrayList<>();
		// Slice order is W, U, B, R, G, Colorless, matching the LandProduction indices and the
		// colors set below. This differs from colorList, where Colorless comes first.
		String[] Labels = new String[]{"White", "Blue", "Black", "Red", "Green", "Colorless"};

		for (int y = 0; y < 6; y++)
			entries.add(new PieEntry(LandProduction[y], Labels[y]));

		PieDataSet pieDataSet = new PieDataSet(entries, "Land Prod");
		pieDataSet.setDrawValues(false);
		pieDataSet.setColors(Color.parseColor("#FFF176"), Color.parseColor("#2196F3"), Color.parseColor("#212121"),
			Color.parseColor("#EF5350"), Color.parseColor("#4CAF50"), Color.parseColor("#BDBDBD"));


		PieData pie = new PieData(pieDataSet);
		pie.setDrawValues(false);

		landChart.setMarker(new ChartMarkerView(this));
		landChart.getDescription().setEnabled(false);
		landChart.getLegend().setEnabled(false);
		landChart.setDrawSliceText(false);
		// The center text shows the number of lands that produce mana, with each land counted
		// once.
		landChart.setCenterText("Mana Producing\nLands: " + landWithManaProduction);
		landChart.setData(pie);
		// With no mana-producing lands the pie chart is hidden.
		if(landWithManaProduction == 0) landChart.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys are the ones onCreate reads back when the activity is recreated.
		outState.putString("quarobex.delverlens.ACTIVITYSTATS_CARDIDS", cardIds);
		outState.putString("quarobex.delverlens.ACTIVITYSTATS_NAME", cardName);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Popup used by the price and land charts. It shows a plain count for pie slices and a
	 * formatted price for line points.
	 */
	public static class ChartMarkerView extends MarkerView {
		/**
		 * Field initialisers run after the MarkerView constructor has inflated marker_view, so
		 * tvContent is already present.
		 */
		private TextView contentText = findViewById(R.id.tvContent);
		private PriceManager.PriceFormatter priceFormatter;

		public ChartMarkerView(Context context) {
			super(context, R.layout.marker_view);

			priceFormatter = new PriceManager.PriceFormatter(context);
		}

		// Callbacks every time the MarkerView is redrawn, can be used to update the
		// content (user-interface)
		@Override
		public void refreshContent(Entry e, Highlight highlight) {
			
			//land production chart marker shows a plain count
			if (e instanceof PieEntry) {
				// Pie values are slice counts, so they are shown as whole numbers.
				int value = (int) highlight.getY();
				contentText.setText(String.valueOf(value));
			} else {
				float value = highlight.getY();
				contentText.setText(priceFormatter.format(value));
			}

			// The text is set before the super call, so the marker is measured with the new
			// content.
			super.refreshContent(e, highlight);
		}

		@Override
		public MPPointF getOffset() {
			// Centres the marker horizontally on the touched point and places it just above the
			// point.
			return new MPPointF(-(getWidth() / 2), -getHeight());
		}
	}
}

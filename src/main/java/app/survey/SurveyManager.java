package app.survey;

import app.config.AppConstants;
import app.database.DatabaseAccess;
import app.feature.FeatureIterator;
import app.feature2.BaseFeatureAccess;
import app.feature2.ConnectionResult;
import app.feature2.ExchangeClient;
import app.feature2.FeatureProvider;
import app.feature2.FeatureRequest;
import app.net.status.SessionClient;
import app.render.SurveyRenderer;
import app.render.SurveySync;
import app.spinner.SpinnerItem;
import app.spinner.ActiveFeatureLoader;
import app.sql.SqlFilters;
import app.ui2.UiHelper;
import app.util.AppVersions;
import app.util.ConnectionManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import androidx.preference.PreferenceManager;

import de.garverex.android.exchange.ExchangeImporter;
import de.garverex.android.feature.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.tinylog.Level;

import de.garverex.android.map.R;

import logging.Logger;

/**
 * Datenbankzugriff für das Vermessungsmodul. Stellt Operationen wie Projekte laden, Punkte
 * speichern, bearbeiten und löschen bereit. Zusätzlich werden Nummernkreis, Codes, Kategorien und
 * Symbole verwaltet.
 */
public class SurveyManager extends DatabaseAccess {
	
	private static FeatureProvider database = null;
	
	/**
	 * Zwischenspeicher für nicht synchronisierte Vermessungspunkte. Ist der Wert <tt>null</tt>,
	 * wurde der Cache geleert.
	 */
	private static List<Feature> points = null;
	
	private static List<Feature> codes = null;
	
	private static List<SpinnerItem> heightSystems = null;
	
	/**
	 * Zwischenspeicher für lokale Projekte
	 */
	private static List<Feature> localProjects = null;
	
	/**
	 * Zwischenspeicher für Kategorien.
	 */
	private static List<Feature> categories = null;
	
	/**
	 * Zwischenspeicher für Symbole.
	 */
	private static List<Feature> symbols = null;
	
	/**
	 * Zwischenspeicher für die ID des zuletzt selektierten Vermessungspunktes.
	 */
	private static String selectedNumber = null;
	
	/**
	 * Fixed at class load from the data store's cache key. It names the local database used by
	 * every query here.
	 */
	public static final String dbName = getDataStore().getCacheKey();
	
	public static final String[] projectColumns = {"_extid", "_modified", "_deleted", "value", "id_status"};
	
	public static boolean loaded = false;
	
	public static final String[] photoColumns = {"_extid", "_modified", "_deleted", "filename", "fid_vmpunkt", "bezeichnung", "bemerkung", "filedate", "user_created"};
	
	/**
	 * Attributspalten für das Laden der Vermessungspunkte.
	 */
	public static final String[] pointColumns = {"_extid", "id_vm_projekt", "code", "geom", "date_created", "user_created", "bemerkung", "hoehe"};
	
	/**
	 * Attributspalten für die Detailabfrage der Vermessungspunkte.
	 */
	public static final String[] pointDetailColumns = {"_extid", "_modified", "_deleted", "id_vm_projekt", "nummer", "code", "geom", "hoehe", "hochwert", "rechtswert", "lage_genauigkeit_gps",
			"hoehen_genauigkeit_gps", "id_vm_ursprung","id_hoehensystem", "bemerkung", "date_created", "user_created"};
	
	private static final String[] codeColumns = {"active", "external_id", "short_value", "value", "id_vm_symbol"};
	
	private static final String[] activeCodeColumns = {"active", "value"};
	
	private static final String[] categoryColumns = {"short_value", "value"};
	
	private static final String[] symbolColumns = {"short_value"};
	
	private static Map<String, byte[]> symbolCache = new HashMap<>();
	
	private static AppConstants dataStore = null;

	/**
	 * Only the first character is used. Returns null for 'z' and 'Z', so incrementLetterSuffix has
	 * to handle the wrap itself.
	 */
	private static String incrementChar(String character){
		char c = character.charAt(0);
		if(c=='z' || c == 'Z') {
			return null;
		}
		return String.valueOf((char) (++c));
	}

	/**
	 * Liefert die gespeicherte aktuelle Vermessungsnummer.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @return Aktuelle Vermessungsnummer oder <code>null</code>, wenn keine gespeichert ist.
	 */
	public static String getCurrentSurveyNumber(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("de.garverex.survey.curno", null);
	}

	/**
	 * Liefert alle aktuell selektierten Kartenelemente zurück.
	 * 
	 * @return Auflistung der selektierten Kartenelemente.
	 */
	public static List<Feature> getSelectedFeatures() {
		// A feature without the selection attribute counts as not selected. The result is empty
		// when the point cache is not loaded.
		List<Feature> selectedFeatures = new ArrayList<Feature>();
		if (points != null) {
			for (Feature feature : points) {
				Boolean isSelected = (Boolean) feature
						.getAttributeValue("de.garverex.extra.attr.selected");
				if (isSelected != null && isSelected.booleanValue()) {
					selectedFeatures.add(feature);
				}
			}
		}
		return selectedFeatures;
	}
	
	/**
	 * Ermittelt die Anzahl aktuell selektierter Kartenelemente.
	 * 
	 * @return Anzahl selektierter Kartenelemente.
	 */
	public static int countSelectedFeatures() {
		int selected = 0;
		if (points != null) {
			for (Feature feature : points) {
				Boolean isSelected = (Boolean) feature
						.getAttributeValue("de.garverex.extra.attr.selected");
				if (isSelected != null && isSelected.booleanValue()) {
					selected++;
				}
			}
		}
		return selected;
	}
	
	/**
	 * Created lazily under the class lock. dbName depends on this during static initialisation.
	 */
	public static synchronized AppConstants getDataStore() {
		if (dataStore == null) {
			dataStore = SurveyConfig.getInstance();
		}
		return dataStore;
	}
	
	private String getSymbolShortValue(Context context, Integer id_symbol) {
		if(id_symbol == null)
			return null;
		
		List<Feature> symbols = loadSymbols(context);
		
		for(Feature s : symbols) {
			if(s.getID().equals(id_symbol.toString()))
				return s.getString("short_value");
		}
		
		return null;
	}
	
	private List<Feature> loadSymbols(Context context) {
		// The list is loaded once and cached. If loading fails, a partly filled or empty list
		// stays cached until clearCache runs.
		if (symbols == null) {
			symbols = new ArrayList<>();
			try {
				FeatureIterator codeIter = getDatabaseHelper().queryFeatures(context, "so_vm_symbol_tbd",
						symbolColumns, null, null);
				while (codeIter.hasNext()) {
					symbols.add(codeIter.next());
				}
			} catch (Exception exc) {
				Logger.error("could not load symbols: " + exc.getMessage());
			}
		}
		return Collections.unmodifiableList(symbols);
	}
	
	/**
	 * Raises the trailing digit run by one and keeps its width with leading zeros. For example
	 * "P009" becomes "P010" and "12" becomes "13". A run that overflows its width just grows: "99"
	 * becomes "100" and "A9" becomes "A10".
	 */
	private static String incrementNumber(String number) {
		int lastIndex = number.length() - 1;
		int firstIndex = lastIndex;
		for (; firstIndex >= 0; firstIndex--) {
			if (!Character.isDigit(number.charAt(firstIndex))) {
				break;
			}
		}
		String numberString;
		// A negative firstIndex means every character is a digit, so the whole string is the
		// number and there is no prefix.
		if (firstIndex < 0) {
			numberString = number;
		} else if (firstIndex == lastIndex) {
			return null;
		} else {
			numberString = number.substring(firstIndex + 1);
		}
		Integer numbValue = null;
		// A digit run beyond the int range makes Integer.valueOf throw. That is turned into a null
		// result instead of an exception.
		try {
			numbValue = Integer.valueOf(numberString);
		} catch (Exception exc) {
		}
		if (numbValue == null) {
			return null;
		}
		int length = numberString.length();
		String newSuffix = String.valueOf(numbValue.intValue() + 1);
		// Pads the new value back to the original width. "007" plus one gives "8", padded to
		// "008". Nothing is cut when the new value is longer than the original.
		for (int i = 0; i < length - newSuffix.length(); i++) {
			newSuffix = "0" + newSuffix;
		}
		return (firstIndex < 0 ? "" : number.substring(0, firstIndex + 1)) + newSuffix;
	}

	/**
	 * Löscht alle Zwischenspeicher.
	 */
	public static void clearCache() {
		// Lists are emptied before their references are dropped, so callers that still hold a list
		// see it empty.
		if (points != null) {
			points.clear();
			points = null;
		}
		if (codes != null) {
			codes.clear();
			codes = null;
		}
		if (localProjects != null) {
			localProjects.clear();
			localProjects = null;
		}
		if (categories != null) {
			categories.clear();
			categories = null;
		}
		if (symbols != null) {
			symbols.clear();
			symbols = null;
		}
		if(heightSystems != null) {
			heightSystems.clear();
			heightSystems = null;
		}
	}

	/**
	 * Raises a trailing letter to the next letter, for example "12b" becomes "12c". On "z" or "Z"
	 * the letter wraps to "a" or "A" and the prefix is raised recursively: "12z" becomes "13a" and
	 * "Az" becomes "Ba". Any other final character returns null.
	 */
	private static String incrementLetterSuffix(String number) {
		String endingStr = number.substring(number.length() - 1);
		if (!Pattern.matches("[a-zA-Z]", endingStr)) {
			return null;
		}

		String nextEnding = incrementChar(endingStr);

		// A lone letter has no prefix to carry into. A single "z" or "Z" therefore returns null,
		// because incrementChar yields null.
		if (number.length() == 1) {
			return nextEnding;
		} else {
			String newPrefix = number.substring(0, number.length() - 1);
			String newSuffix = nextEnding;
			if ("z".equals(endingStr)) {
				newPrefix = nextSurveyNumber(newPrefix);
				newSuffix = "a";
			} else if ("Z".equals(endingStr)) {
				newPrefix = nextSurveyNumber(newPrefix);
				newSuffix = "A";
			}
			// The whole result is null when the prefix cannot be raised, for example "-z".
			if (newPrefix != null) {
				return newPrefix + newSuffix;
			}
			return null;
		}
	}
	
	/**
	 * Löscht den Zwischenspeicher der Vermessungspunkte.
	 */
	public static void clearPointCache() {
		// Drops only the reference, so a list obtained earlier keeps its contents.
		points = null;
	}
	
	/**
	 * Ermittelt den Wert der nächsten zu vergebenden Vermessungsnummer. Auf Grundlage des Endes vom
	 * Wert <tt>number</tt> wird eine neue Nummer berechnet. Ist das letzte Zeichen eine Ziffer von
	 * <tt>0</tt> bis <tt>9</tt>, so wird der numerische Wert der abschließenden Ziffern um den Wert
	 * <tt>1</tt> erhöht. Falls die Zeichenlänge der Ziffern verkürzt wurde, sind die führenden
	 * Stellen zur ursprünglichen Zeichenlänge mit <tt>0</tt> aufzufüllen. Ist das letzte Zeichen ein
	 * Buchstabe, wird er auf den nächsten Buchstaben gesetzt. Auf <tt>z</tt> bzw. <tt>Z</tt> folgt
	 * <tt>a</tt> bzw. <tt>A</tt>, und der davor stehende Teil wird auf dieselbe Weise erhöht. Alle
	 * anderen Fälle sowie Ergebnisse mit mehr als 100 Zeichen sind ungültig und es wird
	 * <tt>null</tt> zurückgegeben.
	 * 
	 * @param number
	 *            Aktuelle Vermessungsnummer.
	 * @return Nächste Vermessungsnummer oder <tt>null</tt>, wenn der Wert nicht ermittelt werden
	 *         konnte.
	 */
	public static String nextSurveyNumber(String number) {
		if (number == null || number.trim().length() == 0) {
			return null;
		}
		String newNumber;
		if (Pattern.matches("[0-9]",
				number.substring(number.length() - 1))) {
			newNumber = incrementNumber(number);
		} else {
			newNumber = incrementLetterSuffix(number);
		}
		
		// Results longer than 100 characters are rejected with null, even though the increment
		// itself succeeded.
		if(newNumber != null && newNumber.length() > 100) {
			Logger.error("survey number next number is longer than maximum length");
			return null;
		}
		
		return newNumber;
	}
	
	private FeatureIterator queryUnsyncedPoints(Context context) {
		return getDatabaseHelper().queryFeatures(context, "so_vm_punkte", pointColumns, "_extid is null", null);
	}
	
	/**
	 * A single provider is shared across all instances, through a static field.
	 */
	private FeatureProvider getDatabaseHelper() {
		if (database == null) {
			database = new FeatureProvider("map.0", dbName, false);
		}
		return database;
	}
	
	/**
	 * Setzt die Selektion aller Vermessungspunkte des Caches auf <code>selected</code>.
	 * 
	 * @param selected Boolscher Wert für <code>selected</code>
	 */
	public static void setAllSelected(boolean selected) {
		if(points != null) {
			for(Feature f : points) {
				f.putAttribute("de.garverex.extra.attr.selected", selected);
			}
		}
	}
	
	/**
	 * Setzt die ID des zuletzt selektierten Vermessungspunktes.
	 * 
	 * @param number
	 *          ID des Vermessungspunktes.
	 */
	public static void setSelectedNumber(String number) {
		selectedNumber = number;
	}
	
	/**
	 * Versucht, den zuletzt selektierten Vermessungspunkt im Cache zu deselektieren.
	 * 
	 * @return Wurde das Objekt erfolgreich deselektiert?
	 */
	public static boolean deselectCurrent() {
		// Only the first cached point with the stored id is checked. The stored id is cleared only
		// if that point was actually selected.
		if(points != null && selectedNumber != null) {
			Iterator<Feature> iter = points.iterator(); 
			while(iter.hasNext()) {
				Feature f = iter.next();

				if(f.getID().equals(selectedNumber)) {
					Boolean bool = (Boolean) f.getAttributeValue("de.garverex.extra.attr.selected");
					if(bool != null && bool) {
						f.putAttribute("de.garverex.extra.attr.selected", Boolean.FALSE);
						selectedNumber = null;
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Speichert die aktuell benutzte Vermessungsnummer.
	 * 
	 * @param context Anwendungskontext.
	 * @param number Vermessungsnummer.
	 */
	public static void saveCurrentSurveyNumber(Context context, String number) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("de.garverex.survey.curno", number).apply();
	}
	
	/**
	 * Ermittelt die Nummer für die nächste Vermessung und speichert sie.
	 * 
	 * @param context Anwendungskontext.
	 * @param number Aktuelle Vermessungsnummer.
	 * @return Nächste Vermessungsnummer.
	 */
	public static String advanceSurveyNumber(Context context, String number) {
		String nextNumber = nextSurveyNumber(number);
		// The successor is saved even when it is null.
		saveCurrentSurveyNumber(context, nextNumber);
		return nextNumber;
	}
	
	/**
	 * Aktualisiert Code und Bemerkung des Punktes im Zwischenspeicher.
	 * 
	 * @param pointId ID des Punktes
	 * @param code Neuer Code
	 * @param bemerkung Neue Bemerkung
	 */
	private void updatePointCache(String pointId, String code, String bemerkung) {
		if (points != null) {
			for (Feature feature : points) {
				if (feature.getID().equals(pointId)) {
					feature.setAttribute("code", code);
					feature.setAttribute("bemerkung", bemerkung);
					return;
				}
			}
		}
	}
	
	/**
	 * Ermittelt den Namen der Kategorie.
	 * 
	 * @param context Anwendungskontext.
	 * @param categoryId Interner Identifikator der Kategorie.
	 * @return Name der Kategorie oder <code>null</code>, wenn sie nicht gefunden wurde.
	 */
	private String getCategoryName(Context context, Integer categoryId) {
		if (categoryId == null) {
			return null;
		}
		List<Feature> categories = loadCategories(context);
		for (Feature category : categories) {
			if (category.getID().equals(categoryId.toString())) {
				return category.getString("value");
			}
		}
		return null;
	}
	
	/**
	 * Ermittelt den Namen des Höhensystems.
	 * 
	 * @param context Anwendungskontext.
	 * @param heightSystemId Interner Identifikator des Höhensystems.
	 * @return Name des Höhensystems oder <code>null</code>, wenn es nicht gefunden wurde.
	 */
	public static String getHeightSystemName(Context context, Integer heightSystemId) {
		if (heightSystemId == null) {
			return null;
		}
		List<SpinnerItem> heightSystems = loadHeightSystems(context);
		for (SpinnerItem heightSystem : heightSystems) {
			if (heightSystem.getItemId().equals(heightSystemId)) {
				return heightSystem.getLabel();
			}
		}
		return null;
	}
	
	public static List<SpinnerItem> loadHeightSystems(Context context) {
		if (heightSystems == null) {
			heightSystems = queryItems(getDataStore(), context,
					"so_vm_hoehensystem_tbd", null, "_id");
		}
		return Collections.unmodifiableList(heightSystems);
	}
	
	/**
	 * Ermittelt den Namen der Positionsart.
	 * 
	 * @param context Anwendungskontext.
	 * @param positionType Interner Identifikator der Positionsart.
	 * @return Name der Positionsart oder <code>null</code>, wenn sie nicht gefunden wurde.
	 */
	public String getPositionTypeName(Context context, Integer positionType) {
		// Ids 1 to 3 map to fixed labels. Any other id returns null.
		if (positionType == null) {
			return null;
		} else if (positionType.intValue() == 1) {
			return "GPS";
		} else if (positionType.intValue() == 2) {
			return "D-GPS";
		} else if (positionType.intValue() == 3) {
			return "Digitalisiert";
		}
		return null;
	}

	/**
	 * Ermittelt die Anzahl aller Vermessungspunkte.
	 * @param context Anwendungskontext
	 * @return Anzahl Vermessungspunkte.
	 */
	public long countPoints(Context context) {
		return countPointsMatching(context, null);
	}
	
	/**
	 * Ermittelt die Anzahl Vermessungspunkte zum angegebenen Filter.
	 * 
	 * @param context Anwendungskontext
	 * @param filter SQL-Filter
	 * @return Anzahl Vermessungspunkte.
	 */
	public long countPointsMatching(Context context, String filter) {
		FeatureProvider dbHelper = getDatabaseHelper();
		return countRows(context, dbHelper, "so_vm_punkte", filter);
	}
	
	/**
	 * Sucht das Vermessungsprojekt mit der übergebenen ID unter den vom Server geladenen Projekten.
	 * 
	 * @param context Anwendungskontext.
	 * @param id ID des Projektes.
	 * @return Projekt zur übergebenen ID oder <code>null</code>.
	 */
	public Feature findPoint(Context context, final String id) {
		// Goes through loadProjects, so every lookup makes a server round trip.
		List<Feature> features = loadProjects(context);
		for(Feature feat : features) {
			if(feat.getID().equals(id)) {
				return feat;
			}
		}
		
		return null;
	}
	
	/**
	 * Ermittelt Namen des aktuellen für neue Punkte zu verwendenden Projekt, falls eines definiert
	 * ist.
	 * 
	 * @param context Anwendungskontext.
	 * @return Projektname oder <tt>null</tt>.
	 */
	public String getCurrentProjectName(Context context) {
		return getProjectName(context, false);
	}
	/**
	 * Ermittelt den Namen des Projektes.
	 * 
	 * @param context Anwendungskontext.
	 * @param projectId Interner Identifikator des Projektes.
	 * @return Name der Projektes oder <code>null</code>, wenn es nicht gefunden wurde.
	 */
	public String getProjectNameById(Context context, Integer projectId) {
		if (projectId == null) {
			return null;
		}
		List<Feature> projects = loadLocalProjects(context);
		for (Feature project : projects) {
			if (project.getID().equals(projectId.toString())) {
				return project.getString("value");
			}
		}
		return null;
	}

	/**
	 * Ermittelt Namen des aktuellen für neue Punkte zu verwendenden Projekt, falls eines definiert
	 * ist.
	 * 
	 * @param context Anwendungskontext.
	 * @param onlyIfLoaded
	 *            Soll <code>null</code> geliefert werden, wenn die Projekttabelle nicht existiert?
	 * @return Projektname oder <code>null</code>, wenn keines angegeben wird oder es nicht
	 *         existiert.
	 */
	public String getProjectName(Context context, boolean onlyIfLoaded) {
		if (onlyIfLoaded && !hasProjectTable(context)) {
			return null;
		}
		
		Feature feature = getCurrentProject(context);
		return feature == null ? null : feature.getString("value");
	}
	
	public List<Feature> getProjectsByStatus(Context context, SurveyStatus status) {
		List<Feature> projects = loadProjects(context);
		List<Feature> filteredProjects = new ArrayList<>();
		for(Feature p : projects) {
			if(p.getAttribute("id_status") instanceof Number && ((Number) p.getAttribute("id_status")).intValue() == status.getId()) 
				filteredProjects.add(p);
		}
		
		return filteredProjects;
	}
	
	/**
	 * Ermittelt das aktuelle Vermessungsprojekt anhand der Einstellung dafür.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @return Projekt-Datensatz oder <tt>null</tt>, falls keines definiert ist.
	 */
	public Feature getCurrentProject(Context context) {
		int projectId = getSelectedProjectId(context);
		List<Feature> projects = loadLocalProjects(context);
		if (!projects.isEmpty()) {
			// The preference default -1 means no explicit choice, so the first local project is
			// used. An id that matches no project yields null.
			if (projectId == -1) { //take first
				return projects.get(0);
			}
			for (Feature feature : projects) {
				if (feature.getID().equals(Integer.toString(projectId))) {
					return feature;
				}
			}
		}
		return null;
	}
	
	public int getSelectedProjectId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"de.garverex.pref.survey.selected_project", -1);
	}

	/**
	 * Lädt eine SVG-Datei aus dem Asset-Verzeichnis der App.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @param fileName
	 *            Dateiname ohne Dateierweiterung.
	 * @return SVG als Bytefolge.
	 */
	public byte[] loadSymbolBytes(Context context, String fileName) {
		if (fileName == null) {
			return null;
		}
		byte[] symbolBytes = symbolCache.get(fileName);
		if (symbolBytes == null) {
			// The asset is looked up as symbols/<fileName>.svg, so fileName must not already
			// include the extension.
			String relativePath = "symbols" + File.separator
					+ fileName + ".svg";
			InputStream stream = null;
			AssetManager assetMgr = context.getAssets();
			try {
				stream = assetMgr.open(relativePath);
				symbolBytes = IOUtils.toByteArray(stream);
			} catch (IOException exc) {
				Logger.error("could not read symbol file: " + exc.getMessage());
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException exc) {
					}
				}
			}
			// Only non-empty reads are cached, so a missing or empty asset is tried again on the
			// next call. The method returns null when the read fails.
			if (symbolBytes != null && symbolBytes.length > 0) {
				symbolCache.put(fileName, symbolBytes);
			} else {
				Logger.error("survey symbol file "+fileName+" could not be read.");
			}
		}
		return symbolBytes;
	}
	
	public String getSymbolByCode(Context context, String code) {
		if(code == null || code.length() == 0)
			return null;
		
		List<Feature> codes = loadCodes(context);
		for(Feature c : codes) {
			String shortVal = c.getString("short_value");
			if(code.equals(shortVal)) {
				// The code's symbol id leads to the symbol's short value, which is also the asset
				// file name used by loadSymbolBytes.
				return getSymbolShortValue(context, (Integer) c.getAttribute("id_vm_symbol"));
			}
		}
		
		return null;
	}
	
	public boolean hasPoints(Context context) {
		return countPoints(context) > 0;
	}
	
	public boolean hasPointRows(Context context) {
		FeatureProvider dbHelper = getDatabaseHelper();
		if (dbHelper.tableExists(context, "so_vm_punkte")) {
			// True as soon as one new or changed row exists. The iterator is only used for that
			// check.
			FeatureIterator iter = dbHelper.queryChangedOrNew(context, "so_vm_punkte", pointDetailColumns);
			try {
				return iter.hasNext();
			} finally {
				iter.close();
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Prüft, ob noch nicht synchronisierte Punkte in der Vermessungstabelle vorhanden sind.
	 * 
	 * @param context Anwendungskontext.
	 * @return Sind solche Punkte vorhanden oder nicht?
	 */
	public boolean hasUnsyncedPoints(Context context) {
		FeatureProvider dbHelper = getDatabaseHelper();
		if (dbHelper.tableExists(context, "so_vm_punkte")) {
			// Counts rows without an external id, which are points not yet sent to the server.
			return dbHelper.countFilteredFeatures(context, "so_vm_punkte", "_extid is null") > 0;
		} else {
			return false;
		}
	}

	/**
	 * Prüft, ob die Fototabelle des Vermessungsmoduls existiert.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @return Existiert die Fototabelle?
	 */
	public boolean hasPhotos(Context context) {
		FeatureProvider dbHelper = getDatabaseHelper();
		return dbHelper.tableExists(context, "so_vm_punkte_foto");
	}
	
	public boolean hasPointTable(Context context) {
		return getDatabaseHelper().tableExists(context, "so_vm_punkte");
	}
	
	public boolean hasLocalProjects(Context context) {
		FeatureProvider dbHelper = getDatabaseHelper();
		return dbHelper.tableExists(context, "so_vm_projekt_tbd") && 
				dbHelper.countFeatures(context, "so_vm_projekt_tbd") > 0;
	}
	
	public boolean hasProjectTable(Context context) {
		return getDatabaseHelper().tableExists(context, "so_vm_projekt_tbd");
	}
	
	public String[] insertSurveyPoint(Context context, Geometry geometry,
			String code, Integer heightSystemId, String bemerkung, Integer id_vm_ursprung, Float gpsPositionAccuracy, Float gpsHeightAccuracy, boolean persistZ) {
		try {
			if (geometry == null || geometry.isEmpty() || !geometry.isValid()) {
				Logger.error("could not insert survey point: no valid point geom");
				return null;
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Feature projectFeature = getCurrentProject(context);
			// With no current project, getCurrentProject returns null. The resulting exception is
			// caught below and the method returns null without inserting anything.
			Integer projectId = Integer.valueOf(projectFeature.getID());
			
			Map<String, Object> newValues = new HashMap<String, Object>();
			newValues.put("code", code);
			newValues.put("bemerkung", bemerkung);
			newValues.put("date_created", new Date());
					
			// The creator is recorded only when a connection user is set. A non-empty sub user
			// takes precedence over it.
			final String conUser = prefs.getString("de.riwa.con_user_key", null);
			if (conUser != null) {
				final String subUser = prefs.getString("de.riwa.con_sub_user_key", null);
				newValues.put("user_created", subUser == null || subUser.isEmpty() ? conUser : subUser);
			}
			newValues.put("lage_genauigkeit_gps", gpsPositionAccuracy);
			newValues.put("hoehen_genauigkeit_gps", gpsHeightAccuracy);
			
			newValues.put("geom", geometry);
			
			if(geometry instanceof Point) {
				Coordinate coord = geometry.getCoordinate();
				// Height is stored only when the caller asks for it and the point actually carries
				// a z value. A 2D coordinate has NaN for z.
				if (persistZ && !Double.isNaN(coord.z)) {
					newValues.put("hoehe", Double.valueOf(coord.z));
				}
				newValues.put("hochwert", Double.valueOf(coord.y));
				newValues.put("rechtswert", Double.valueOf(coord.x));
			}
			
			newValues.put("id_vm_ursprung", id_vm_ursprung);
			
			newValues.put("id_vm_projekt", projectId);
			// The current number goes into the new row, and its successor is saved before the row
			// is inserted. A failed insert therefore still moves the stored number on.
			String curNumber = getCurrentSurveyNumber(context);
			newValues.put("nummer", curNumber);

			advanceSurveyNumber(context, curNumber);

			// An explicit id of 0 or more is stored only if it names a known height system.
			// Otherwise the default from the preferences is used, and it is also checked against
			// the known systems.
			if(heightSystemId != null && heightSystemId > -1) {
				String heightSystemStr = getHeightSystemName(context, heightSystemId);
				if(heightSystemStr != null) {
					newValues.put("id_hoehensystem", heightSystemId);
				}
			} else {
				String def_id_hoehensystem = prefs.getString(context.getString(R.string.survey_height_system_prefs_key), null);
				if(def_id_hoehensystem != null) {
					// The preference holds the id as a string. A non-numeric value throws here,
					// and the whole insert is abandoned through the catch below.
					heightSystemId = Integer.parseInt(def_id_hoehensystem);
					String heightSystemStr = getHeightSystemName(context, heightSystemId);
					if(heightSystemStr != null) {
						newValues.put("id_hoehensystem", heightSystemId);
					}
				}
			}
			
			FeatureProvider dbHelper = getDatabaseHelper();
			String featureId = dbHelper.insertRow(context, "so_vm_punkte", newValues);
			// On success this returns the new row id together with the number that was assigned to
			// it.
			return new String[] { featureId, curNumber };
			
		} catch (Exception exc) {
			Logger.error("could not insert survey point: " + exc.getMessage());
		}
		return null;
	}
	
	public String insertProject(Context context, String projectName) {
		FeatureProvider dbHelper = getDatabaseHelper();
		Map<String, Object> values = new HashMap<String, Object>(1);
		values.put("value", projectName);
		values.put("id_status", SurveyStatus.IN_BEARBEITUNG.getId());
		try { 
			return dbHelper.insertRow(context, "so_vm_projekt_tbd", values);
		} catch (Exception exc) {
			Logger.error("could not insert new survey project " + projectName + ": "
					+ exc.getLocalizedMessage());
			return null;
		}
	}
	
	public boolean isImportAll(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
						"de.garverex.pref.survey.import_all", false);
	}
	
	/**
	 * Speichert die UUID der Verbindung.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @param uuid
	 *            UUID der ausgewählten Verbindung.
	 */
	public void saveConnectionUuid(Context context, String uuid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(app.util.ExchangePrefs.connectionUuidKey(dbName), uuid).apply();
	}
	
	/**
	 * Löscht die gespeicherte UUID der Verbindung.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 */
	public void clearConnectionUuid(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.remove(app.util.ExchangePrefs.connectionUuidKey(dbName)).apply();
	}
	
	/**
	 * Ermittelt alle synchronisierten Punkte, die in dem übergebenen Bereich liegen.
	 * @param env Suchbereich.
	 * @return Auflistung aller gefunden Punkte.
	 */
	public FeatureIterator queryPointsInEnvelope(Context context, Envelope env) {
		// Asks only for synchronised points, those with an external id, inside the envelope.
		FeatureRequest request = new FeatureRequest();
		request.setModuleKey("1038");
		request.setStructureKey("1018");
		request.setTypeName("so_vm_punkte");
		request.setAttributes(pointColumns);
		request.setFilter("_extid is not null");
		
		ConnectionResult result = new ConnectionResult("map.0", SurveyManager.dbName);
		return result.openReader(context, request,"geom", env, null);
	}
	
	/**
	 * Löscht alle Vermessungspunkte der Projekte.
	 * 
	 * @param context
	 *            Anwendungskontext
	 * @param checkTable
	 *            Soll vorher geprüft werden, ob die Tabelle existiert?
	 * @return Anzahl gelöschter Vermessungspunkte.
	 */
	public int deletePoints(Context context, boolean checkTable) {
		// Returns -1 on failure, unlike the 0 returned when the table is missing. Callers can tell
		// the two cases apart that way.
		FeatureProvider dbHelper = getDatabaseHelper();
		if (checkTable && !dbHelper.tableExists(context, "so_vm_punkte")) {
			return 0;
		}
		try {
			return dbHelper.deleteFeatures(context, "so_vm_punkte", "all");
		} catch (Exception exc) {
			Logger.error("could not delete survey points: "
					+ exc.getLocalizedMessage());
			return -1;
		}
	}
	
	public Feature getPointById(Context context, String featureId) {
		FeatureProvider dbHelper = getDatabaseHelper();
		Feature feat = dbHelper.getFeatureById(context, "so_vm_punkte", pointDetailColumns, Integer.valueOf(featureId));
		return feat;
	}
	
	/**
	 * Löscht einen Vermessungspunkt.
	 * 
	 * @param context
	 *            Anwendungskontext
	 * @param featureId
	 *            Interne ID des Vermessungspunktes.
	 * @return Wurde der Vermessungspunkt gelöscht?
	 */
	public boolean deletePoint(Context context, String featureId) {
		FeatureProvider dbHelper = getDatabaseHelper();
		try {
			return dbHelper.deleteFeatureById(context, "so_vm_punkte",
					Integer.valueOf(featureId));
		} catch (Exception exc) {
			Logger.error("could not delete survey point id " + featureId + ": "
					+ exc.getLocalizedMessage());
			return false;
		}
	}
	
	/**
	 * Löscht die Vermessungspunkte der Auflistung, die noch keine externe ID besitzen.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @param features
	 *            Zu löschende Vermessungspunkte.
	 * @return Anzahl gelöschter Vermessungspunkte.
	 */
	public int deletePointsByFeatures(Context context,
			List<Feature> features) {
		// Only points without an external id are deleted, so points that already came from the
		// server are never removed here.
		if (features == null || features.size() == 0) {
			return 0;
		}

		List<String> removeIds = new ArrayList<String>(features.size());
		for (Feature feature : features) {
			if (feature.getAttribute("_extid") != null) {
				continue;
			}
			removeIds.add(feature.getID());
		}
		String whereClause = SqlFilters.buildInClause("_id", removeIds);
		// A null filter, such as when no local points were passed, means nothing is deleted and 0
		// is returned.
		if (whereClause == null) {
			return 0;
		}
		try {
			FeatureProvider dbHelper = getDatabaseHelper();
			return dbHelper.deleteFeatures(context, "so_vm_punkte", whereClause);
		} catch (Exception exc) {
			Logger.error("could not delete points with filter " + whereClause);
		}
		return 0;
	}

	public void setImportAll(Context context, boolean importAll) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("de.garverex.pref.survey.import_all", importAll).apply();
	}

	/**
	 * Löscht alle Vermessungsprojekte.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @return Anzahl gelöschter Vermessungsprojekte.
	 */
	public int deleteProjects(Context context) {
		// Returns 0 when the table does not exist and -1 when deleting fails.
		FeatureProvider dbHelper = getDatabaseHelper();
		try {
			if (!dbHelper.tableExists(context, "so_vm_projekt_tbd")) {
				return 0;
			}
			return dbHelper.deleteFeatures(context, "so_vm_projekt_tbd", "all");
		} catch (Exception exc) {
			Logger.error("could not delete survey projects: "
					+ exc.getLocalizedMessage());
			return -1;
		}
	}
	
	public int deleteSurveyData(Context context, boolean checkTable, ProgressDialog pb) {
		int deletedPoints = deletePoints(context, checkTable);
		// When nothing was deleted and the table check is off, only a toast is shown and the
		// projects are kept. In every other case the projects, connection id, import date, caches
		// and sync state are all reset.
		if(deletedPoints < 1 && !checkTable) {
			if(pb != null)
				pb.dismiss();
			
			UiHelper.showShortToastTextAsync(context, context.getString(R.string.toast_survey_no_delete));
		} else {
			int deletedProjects = deleteProjects(context);
			Logger.info(deletedProjects + " " + context.getString(R.string.toast_survey_deleted_points));

			clearConnectionUuid(context);
			ExchangeImporter.removePreferenceImportDate(context,
					getDataStore().getSurveyKey(),
					getDataStore().getCacheKey());

			SurveyRenderer.getInstance(context).getModel().setVisible(false);
			
			if(deletedPoints > 0)
				UiHelper.toastTextAsync(context, deletedPoints + " " + context.getString(R.string.toast_survey_deleted_points));
			
			clearCache();
			SurveySync.reset();
			
			// The dialog is only dismissed here when the table check is off. With the check on,
			// the caller stays responsible for the dialog.
			if(!checkTable && pb != null)
				pb.dismiss();
		}
		
		return deletedPoints;
	}
	
	/**
	 * Lädt alle noch nicht synchronisierten Vermessungspunkte in den Zwischenspeicher.
	 * 
	 * @param context Anwendungskontext.
	 * @return Nicht synchronisierte Vermessungspunkte.
	 */
	public List<Feature> getUnsyncedPoints(Context context) {
		// The list is filled once and then served from the cache until clearPointCache or
		// clearCache resets it. Only rows without an external id are loaded.
		if(points == null) {
			if(!hasPointTable(context))
				return new ArrayList<>(0);
			
			try {
				long now = System.currentTimeMillis();
				FeatureIterator featIt = queryUnsyncedPoints(context);
				Logger.log(Level.INFO, "retrieve all non synch survey points in ms " + (System.currentTimeMillis() - now));
				
				points = new ArrayList<>();
				while (featIt.hasNext()) {
					points.add(featIt.next());
				}
				Logger.log(Level.INFO, "added " + points.size() + " survey points to graphic cache in ms " + (System.currentTimeMillis() - now));
			} catch (Exception exc) {
				Logger.error("could not load survey points: " + exc.getMessage());
			}
		}
		// The query can fail before the list exists; the failure is logged above.
		return points == null ? Collections.<Feature>emptyList() : Collections.unmodifiableList(points);
	}
	
	/**
	 * Lädt alle Vermessungsprojekte über die Verbindung zum Server.
	 * 
	 * @param context Anwendungskontext.
	 * @return Vermessungsprojekte.
	 */
	public List<Feature> loadProjects(Context context) {
		SessionClient session = ConnectionManager.getInstance().getOrLogin(
				context, -200);
		String appVersion = String.valueOf(AppVersions.getVersionCode(context));

		Integer moduleKey = Integer.valueOf("1038");
		Integer structureKey = Integer.valueOf("1018");

		BaseFeatureAccess exchClient = new ExchangeClient(session, moduleKey,
				structureKey, appVersion);
		FeatureRequest featureRequest = new FeatureRequest();
		featureRequest.setModuleKey(moduleKey);
		featureRequest.setStructureKey(structureKey);
		featureRequest.setTypeName("so_vm_projekt_tbd");
		String[] outputAttributes = {"value", "id_status"};
		featureRequest.setAttributes(outputAttributes);
		
		List<Feature> projFeatures = new ArrayList<Feature>();
		FeatureIterator featIt = exchClient.readFeatures(session,
				featureRequest, null);
		while (featIt.hasNext()) {
			projFeatures.add(featIt.next());
		}
		featIt.close();
		return projFeatures;
	}
	
	/**
	 * Ändert Nummer, Code, Höhensystem und Bemerkung eines Vermessungspunktes.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @param pointId
	 *            Interne ID des Vermessungspunktes.
	 * @return Wurde der Punkt mit der internen ID geändert?
	 */
	public boolean updatePoint(Context context, String pointId, String nummer, String code, Integer id_hoehensystem, String bemerkung, boolean persistZ) {
		FeatureProvider dbHelper = getDatabaseHelper();
		try {
			Integer intPointId = Integer.valueOf(pointId);
			Map<String, Object> newValues = new HashMap<String, Object>();
			// Blank strings are stored as null. Only code and note are copied into the cache,
			// because only those are held for cached points.
			nummer = (nummer == null || nummer.trim().length() == 0 ? null : nummer);
			newValues.put("nummer", nummer);
			code = (code == null || code.trim().length() == 0 ? null : code);
			newValues.put("code", code);
			bemerkung = (bemerkung == null || bemerkung.trim().length() == 0 ? null : bemerkung);
			newValues.put("id_hoehensystem", id_hoehensystem);
			newValues.put("bemerkung", bemerkung);
			boolean result = dbHelper.updateFeatureRow(context, "so_vm_punkte",
					intPointId, newValues, persistZ);

			// The cache is touched only after the database update reports success.
			if(result) {
				updatePointCache(pointId, code, bemerkung);
			}
					
			return result;
		} catch (Exception exc) {
			Logger.error("could not update survey point id " + pointId + ": "
					+ exc.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Lädt alle Kategorien-Einträge.
	 * 
	 * @param context Anwendungskontext.
	 * @return Kategorien des Vermessungsmoduls
	 */
	public List<Feature> loadCategories(Context context) {
		// Same load-once pattern as the other lookup tables. A failed load leaves an incomplete
		// list in place until clearCache.
		if (categories == null) {
			categories = new ArrayList<Feature>();
			try {
				FeatureIterator categoryIter = getDatabaseHelper().queryFeatures(
						context, "so_vm_kat_tbd", categoryColumns, null, null);
				while (categoryIter.hasNext()) {
					categories.add(categoryIter.next());
				}
			} catch (Exception exc) {
				Logger.error("could not load categories: " + exc.getMessage());
			}
		}
		return Collections.unmodifiableList(categories);
	}
	
	public boolean updatePointsCode(Context context, String codeValue) {
		FeatureProvider dbHelper = getDatabaseHelper();
		try {
			List<Feature> features = getSelectedFeatures();
			if (features == null || features.size() == 0) {
				return false;
			}
			Map<String, Object> newValues = new HashMap<String, Object>(1);
			newValues.put("code", codeValue);
			// The cached features are updated even when fewer rows changed than expected. The
			// method reports true only if every selected point was written.
			int updatedRows = dbHelper.updateFeatures(context, "so_vm_punkte",
					newValues, "_id" + SqlFilters.inClause(features));
			for (Feature feature : features) {
				feature.setAttribute("code", codeValue);
			}
			return updatedRows == features.size();
		} catch (Exception exc) {
			Logger.error("could not update survey points with code " + codeValue
					+ ": " + exc.getLocalizedMessage());
		}
		return false;
	}
	
	/**
	 * Ermittelt die Anzahl nicht synchronisierter Vermessungspunkte.
	 * 
	 * Zählt neue und veränderte Punkte
	 * @param context Anwendungskontext.
	 * @return Anzahl neuer und veränderter Vermessungspunkte.
	 */
	public long countUnsyncedPoints(Context context) { // neue und geänderte Features
		FeatureProvider dbHelper = getDatabaseHelper();
		// Counts new rows, which have no external id, and also server rows that were modified
		// locally.
		return countRows(context, dbHelper, "so_vm_punkte", "(_modified is not null and _extid is not null) or _extid is null");
	}
	
	public String getCategoryNameForCode(Context context, String code) {
		if (code == null) {
			return null;
		} else {
			List<Feature> codes = loadCodes(context);
			for (Feature codeFeat : codes) {
				String shortValue = codeFeat.getString("short_value");
				if (code.equals(shortValue)) {
					// The code's external_id is used as the category id when looking up the
					// category name.
					Integer categoryId = (Integer) codeFeat.getAttribute("external_id");
					return getCategoryName(context, categoryId);
				}
			}
			return null;
		}
	}

	public String getValueForCode(Context context, String code) {
		if (code == null) {
			return null;
		} else {
			List<Feature> codes = loadCodes(context);
			for (Feature codeFeat : codes) {
				String shortValue = codeFeat.getString("short_value");
				if (code.equals(shortValue)) {
					return codeFeat.getString("value");
				}
			}
			return null;
		}
	}
	
	public List<Feature> loadCodes(Context context) {
		if (codes == null) {
			codes = new ArrayList<Feature>();
			try {
				FeatureIterator codeIter = getDatabaseHelper().queryFeatures(context, "so_vm_code_tbd",
						codeColumns, null, "external_id, short_value");
				while (codeIter.hasNext()) {
					Feature code = codeIter.next();
					// Only codes with active equal to 1 are cached. They are sorted by external_id
					// and short_value, and lookups return the first short_value match.
					if (ActiveFeatureLoader.isActive(code)) {
						codes.add(code);
					}
				}
			} catch (Exception exc) {
				Logger.error("could not load codes: " + exc.getMessage());
			}
		}
		return Collections.unmodifiableList(codes);
	}
	
	/**
	 * Sucht Codes, die dem Filter entsprechen.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @param filterValue
	 *            Filter für den Anfang des Code.
	 * @return Auflistung der gefundenen Codes.
	 */
	public List<Feature> findCodesByPrefix(Context context,
			String filterValue) {
		List<Feature> codeFeatures = loadCodes(context);
		// A blank filter returns the full cached list. Otherwise this does a case-sensitive prefix
		// match on short_value.
		if (filterValue == null || filterValue.trim().length() == 0) {
			return codeFeatures;
		} else if (codeFeatures == null) {
			return codeFeatures;
		} else {
			List<Feature> result = new ArrayList<Feature>();
			for (Feature feature : codeFeatures) {
				String likeValue = feature.getString("short_value");
				if (likeValue != null && likeValue.startsWith(filterValue)) {
					result.add(feature);
				}
			}
			return result;
		}
	}
	
	/**
	 * Lädt Projekte aus Projekttabelle, um auszuwählen, für welches Projekt neue Punkte
	 * hinzugefügt werden sollen.
	 * @param context Anwendungskontext.
	 * @return Lokal erzeugte Vermessungsprojekte.
	 */
	public List<Feature> loadLocalProjects(Context context) {
		// Cached after the first load. Projects inserted later only show up after clearCache.
		if (localProjects == null) {
			localProjects = new ArrayList<Feature>(1);
			try {
				FeatureIterator projectIt = getDatabaseHelper().queryFeatures(
						context, "so_vm_projekt_tbd", new String[] {
								"_extid", "value"}, null, null);
				while (projectIt.hasNext()) {
					localProjects.add(projectIt.next());
				}
			} catch (Exception exc) {
				Logger.error("could not laod local survey projects: "
						+ exc.getMessage());
			}
		}
		return Collections.unmodifiableList(localProjects);
	}
	
	public enum SurveyStatus {
		IN_BEARBEITUNG(1, "In Bearbeitung"), ABGESCHLOSSEN(2, "Abgeschlossen");
		private final int id;
		private final String label;
		
		SurveyStatus(int id, String label) {
			this.id = id;
			this.label = label;
		}
		
		public int getId() {
			return this.id;
		}
	}
}

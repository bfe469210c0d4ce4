/*
 * Keeps the settings for a WMS layer: server address and login, protocol version, image format,
 * SRS, drawing alpha, clear color, feature-info options and two layer lists. lstLayerNames holds
 * the requested layers and lstLayerInvisible a subset of them; setLayerNames and
 * setLstLayerInvisible prune the invisible list to names present in the layer list, and
 * getVisibleLayerNames subtracts it from the layer list. Every setter stores its value and then
 * calls fireModelChanged, and several event keys differ from the field names.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model class for the WMS style.
 * 
 */
@XStreamAlias("wmsStyle")
public class WMSStyleModel extends StyleModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ColorModel INITIAL_CLEAR_COLOR = new ColorModel(222, 22, 222, 0);

	/**
	 * Should this WMS-Layer be visible or not. 
	 */
	private boolean enabled = true;

	/**
	 * The alpha value, what will be used during drawing.
	 */
	private int alpha = 255;

	/**
	 * The url of the WMS-Server. 
	 */
	private String strServerURL = "";

	/**
	 * The WMS version.
	 */
	private String strVersion = "1.1.1";

	/**
	 * What format should be used, during asking the WMS-Server.
	 */
	private String strFormat = "";

	/**
	 * The names of the layer who should be displayed. 
	 */
	private List<String> lstLayerNames = new ArrayList<String>();

	/**
	 * list of layer names, which should be invisible but still loaded.
	 */
	private List<String> lstLayerInvisible = new ArrayList<String>();

	/**
	 * What SRS should be used, during asking the WMS-Server. 
	 */
	private String strSRS = "";

	/**
	 * The color of the alpha-channel. 
	 */
	private ColorModel clearColor = INITIAL_CLEAR_COLOR;

	/**
	 * Should the alpha-channel be used, during asking the WMS-Server.
	 */
	private boolean bolUseClearColor = false;
	
	/**
	 * Indicates, if the WMS-Server needs a login.
	 */
	private boolean serverNeedsLogin = false;
	
	/**
	 * The login name of the WMS-Server.
	 */
	private String serverLoginName;
	
	/**
	 * The login password of the WMS-Server.
	 */
	private String serverLoginPwd; 
	
	/**
	 * Show/hide all layers
	 */
	private boolean hideWmsLayers = false;
	
	/**
	 * Regular expression to adapt the FeatureInfo-request.
	 */
	private String strFeatureInfoRegExp = null;
	
	/**
	 * Charset code to adapt the charset of the FeatureInfo-response.
	 */
	private String strDefaultFeatureInfoCharset = null;
	
	/**
	 * If the server does not support featureInfo, it is possible to disable featureInfo.
	 */
	private boolean ignoreFeatureInfo = false;

	/**
	 * Both lists are copied into new ArrayLists so layer edits on the clone do not reach the
	 * original. The names are assigned before setLstLayerInvisible runs, since that call prunes
	 * the invisible copy against the clone's lstLayerNames.
	 */
	public WMSStyleModel clone() throws CloneNotSupportedException {
		WMSStyleModel clone = (WMSStyleModel) super.clone();
		List<String> layers = new ArrayList<String>(lstLayerNames);
		clone.lstLayerNames = layers;
		// A null or empty invisible list becomes an empty list in the copy.
		final List<String> lstInvisible = new ArrayList<String>();
		if(this.lstLayerInvisible != null && this.lstLayerInvisible.size() > 0)
			lstInvisible.addAll(lstLayerInvisible);
		// Going through the setter also fires a layersInvisible change on the clone.
		clone.setLstLayerInvisible(lstInvisible);
		return clone;
	}

	/**
	 * Matches are gathered first and deleted in a second loop, since removing inside the for-each
	 * would throw ConcurrentModificationException. Example: names [a, b] and invisible [b, c] give
	 * toDelete [c] and leave [b]. Fires no event itself.
	 */
	private void checkInvisibleLayernames() {
		List<String> toDelete = new ArrayList<String>();
		for (String invisibleLayer : this.lstLayerInvisible) {
			if (!this.lstLayerNames.contains(invisibleLayer))
				toDelete.add(invisibleLayer);
		}
		for (String delete : toDelete) {
			this.lstLayerInvisible.remove(delete);
		}
	}
	
	/**
	 * Called by Xstream, when a new object is created (for fixing updates) 
	 */
	@SuppressWarnings("unused")
	private Object readResolve() {
		// Stored data without an invisible list would leave the field null, and the add, remove
		// and prune methods use it without null checks.
		if (this.lstLayerInvisible == null)
			this.lstLayerInvisible = new ArrayList<String>();
		return this;
	}

	public void addLayerInvisiblility(String layerName) {

		// Adds only names that are already layer names and not yet invisible; otherwise nothing
		// changes and no event fires.
		if (!this.lstLayerInvisible.contains(layerName) && this.lstLayerNames.contains(layerName)) {
			this.lstLayerInvisible.add(layerName);
			this.fireModelChanged("layersInvisible_add", layerName);
		}
	}

	public void addLayerName(String layerName) {
		// Duplicates are ignored: a name already present is neither added again nor reported.
		if (!this.lstLayerNames.contains(layerName)) {
			this.lstLayerNames.add(layerName);
			this.fireModelChanged("layernames_add", layerName);
		}
	}

	@Override
	public void cleanUp() {

	}

	public int getAlpha() {
		return this.alpha;
	}

	public ColorModel getClearColor() {
		return this.clearColor;
	}

	public String getDefaultFeatureInfoCharset() {
		return this.strDefaultFeatureInfoCharset;
	}

	public String getFeatureInfoRegExp() {
		return this.strFeatureInfoRegExp;
	}

	public String getFormat() {
		return this.strFormat;
	}

	public List<String> getLstLayerInvisible() {
		// Returns a read-only view of the live list, so later add, remove and prune calls show
		// through, but a list replaced by setLstLayerInvisible does not; getLstLayerNames wraps a
		// copy instead, so its result stays fixed.
		return Collections.unmodifiableList(this.lstLayerInvisible);
	}

	public List<String> getLstLayerNames() {
		return Collections.unmodifiableList(new ArrayList<String>(this.lstLayerNames));
	}

	public String getSRS() {
		return this.strSRS;
	}

	public String getServerLoginName() {
		return this.serverLoginName;
	}

	public String getServerLoginPwd() {
		return this.serverLoginPwd;
	}

	public String getServerURL() {
		return this.strServerURL;
	}

	public String getVersion() {
		return this.strVersion;
	}

	/**
	 * Walks a snapshot of the layer names in order, skips each one found in the invisible list,
	 * and returns a new modifiable list. Example: names [a, b, c] with invisible [b] give [a, c];
	 * a null invisible list gives all names.
	 */
	public List<String> getVisibleLayerNames() {
		List<String> result = new ArrayList<String>();
		for (String layername : this.getLstLayerNames()) {
			if (this.lstLayerInvisible != null && this.lstLayerInvisible.contains(layername))
				continue;
			result.add(layername);
		}
		return result;

	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isHideWmsLayers() {
		return this.hideWmsLayers;
	}

	public boolean isIgnoreFeatureInfo() {
		return this.ignoreFeatureInfo;
	}

	public boolean isServerNeedsLogin() {
		return this.serverNeedsLogin;
	}

	public boolean isUseClearColor() {
		return this.bolUseClearColor;
	}

	public void removeLayerInvisiblility(String layerName) {
		// Fires layersInvisible_remove only when the name was present; List.remove(Object) drops
		// the first occurrence.
		if (this.lstLayerInvisible.contains(layerName)) {
			this.lstLayerInvisible.remove(layerName);
			this.fireModelChanged("layersInvisible_remove", layerName);
		}
	}

	public void removeLayerName(String layerName) {
		if (this.lstLayerNames.contains(layerName)) {
			this.lstLayerNames.remove(layerName);
			this.fireModelChanged("layernames_remove", layerName);
		}
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
		this.fireModelChanged("alpha", alpha);
	}

	public void setClearColor(ColorModel clearColor) {
		this.clearColor = clearColor;
		this.fireModelChanged("clearColor", clearColor);
	}

	public void setDefaultFeatureInfoCharset(String strDefaultFeatureInfoCharset) {
		this.strDefaultFeatureInfoCharset = strDefaultFeatureInfoCharset;
		this.fireModelChanged("strDefaultFeatureInfoCharset", strDefaultFeatureInfoCharset);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.fireModelChanged("enabled", enabled);
	}

	public void setFeatureInfoRegExp(String strFeatureInfoRegExp) {
		this.strFeatureInfoRegExp = strFeatureInfoRegExp;
		this.fireModelChanged("strFeatureInfoRegExp", strFeatureInfoRegExp);
	}

	public void setFormat(String strFormat) {
		this.strFormat = strFormat;
		// The key is format, not the field name; setSRS, setServerURL and setVersion likewise use
		// short keys, while the other setters use field names.
		this.fireModelChanged("format", strFormat);
	}

	public void setHideWmsLayers(boolean hideWmsLayers) {
		this.hideWmsLayers = hideWmsLayers;
		this.fireModelChanged("hideWmsLayers", hideWmsLayers);
	}

	public void setIgnoreFeatureInfo(boolean ignoreFeatureInfo) {
		this.ignoreFeatureInfo = ignoreFeatureInfo;
		this.fireModelChanged("ignoreFeatureInfo", ignoreFeatureInfo);
	}

	/**
	 * Replaces the contents in place, prunes the invisible list against the new names, then fires
	 * layernames with a copy. Example: new names [a] with invisible [a, b] leave invisible [a]. A
	 * null argument fails in addAll after the list has already been cleared, and no separate event
	 * is fired for pruned invisible names.
	 */
	public void setLayerNames(List<String> layerNames) {
		this.lstLayerNames.clear();
		this.lstLayerNames.addAll(layerNames);
		this.checkInvisibleLayernames();
		fireModelChanged("layernames", new ArrayList<String>(this.lstLayerNames));
	}

	/**
	 * Stores a copy of the argument and then prunes it, so names not in lstLayerNames are dropped
	 * without notice; the event carries a read-only view of the stored list.
	 */
	public void setLstLayerInvisible(List<String> lstLayerInvisible) {
		this.lstLayerInvisible = new ArrayList<String>(lstLayerInvisible);
		this.checkInvisibleLayernames();
		this.fireModelChanged("layersInvisible", Collections.unmodifiableList(this.lstLayerInvisible));
	}

	public void setSRS(String strSRS) {
		this.strSRS = strSRS;
		this.fireModelChanged("srs", strSRS);
	}

	public void setServerLoginName(String serverLoginName) {
		this.serverLoginName = serverLoginName;
		this.fireModelChanged("serverLoginName", serverLoginName);
	}

	public void setServerLoginPwd(String serverLoginPwd) {
		this.serverLoginPwd = serverLoginPwd;
		this.fireModelChanged("serverLoginPwd", serverLoginPwd);
	}

	public void setServerNeedsLogin(boolean serverNeedsLogin) {
		this.serverNeedsLogin = serverNeedsLogin;
		this.fireModelChanged("serverNeedsLogin", serverNeedsLogin);
	}

	public void setServerURL(String strServerURL) {
		this.strServerURL = strServerURL;
		this.fireModelChanged("serverURL", strServerURL);
	}

	public void setUseClearColor(boolean bolUseClearColor) {
		this.bolUseClearColor = bolUseClearColor;
		this.fireModelChanged("bolUseClearColor", bolUseClearColor);
	}

	public void setVersion(String strVersion) {
		this.strVersion = strVersion;
		this.fireModelChanged("version", strVersion);
	}
}

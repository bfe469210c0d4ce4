/*
 * Holds the settings for a WMTS layer: server address and optional login, version (1.0.0 by
 * default), image format, one layer name with its tile matrix set and style, drawing alpha, a
 * clear color with a flag to use it, a tile set threshold and feature-info options. Each setter
 * stores the value and then calls fireModelChanged with a key equal to the field name. It has no
 * lists, and clone adds nothing to the inherited copy.
 */
package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Model class for the style "WMTS".
 * 
 */
@XStreamAlias("wmtsStyle")
public class WMTSStyleModel extends StyleModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final ColorModel INITIAL_CLEAR_COLOR = new ColorModel(222, 22, 222, 0);

	private boolean enabled = true;

	/**
	 * Defaults to 255; setAlpha stores any int without clamping.
	 */
	private int alpha = 255;

	private String serverURL = "";

	private String version = "1.0.0";

	private String format = "";
	
	private String layerName = "";
	
	private String tileMatrixSet = "";
	
	private String style = "";

	private ColorModel clearColor = INITIAL_CLEAR_COLOR;

	private boolean useClearColor = false;

	private boolean serverNeedsLogin = false;

	/**
	 * Login name and password have no initializer and stay null until set, unlike the other
	 * strings, which start empty.
	 */
	private String serverLoginName;

	private String serverLoginPwd; 
	
	/**
	 * Defaults to 0.66; setTileSetThreshold accepts any double without a range check.
	 */
	private double tileSetThreshold = 0.66;
	
	private String featureInfoRegExp = null;
	
	private String defaultFeatureInfoCharset = null;
	
	private boolean ignoreFeatureInfo = false;

	/**
	 * No field is re-created here, so any ColorModel references are exactly what the inherited
	 * clone produces.
	 */
	public WMTSStyleModel clone() throws CloneNotSupportedException {
		WMTSStyleModel clone = (WMTSStyleModel) super.clone();
		return clone;
	}

	/**
	 * Called by Xstream, when a new object is created (for fixing updates) 
	 */
	@SuppressWarnings("unused")
	private Object readResolve() {
		// Returns the deserialized object unchanged; unlike WMSStyleModel, it repairs no field.
		return this;
	}

	@Override
	public void cleanUp() {

	}

	public int getAlpha() {
		return this.alpha;
	}
	
	/**
	 * Unless replaced, this is the INITIAL_CLEAR_COLOR instance that every new object of this
	 * class starts with.
	 */
	public ColorModel getClearColor() {
		return this.clearColor;
	}
	
	public String getDefaultFeatureInfoCharset() {
		return this.defaultFeatureInfoCharset;
	}
	
	public String getFeatureInfoRegExp() {
		return this.featureInfoRegExp;
	}
	
	public String getFormat() {
		return this.format;
	}

	public String getLayerName() {
		return this.layerName;
	}

	public String getServerLoginName() {
		return this.serverLoginName;
	}

	public String getServerLoginPwd() {
		return this.serverLoginPwd;
	}

	public String getServerURL() {
		return this.serverURL;
	}
	
	public String getStyle() {
		return this.style;
	}
	
	public String getTileMatrixSet() {
		return this.tileMatrixSet;
	}
	

	public double getTileSetThreshold() {
		return this.tileSetThreshold;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isIgnoreFeatureInfo() {
		return this.ignoreFeatureInfo;
	}

	public boolean isServerNeedsLogin() {
		return this.serverNeedsLogin;
	}

	public boolean isUseClearColor() {
		return this.useClearColor;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
		this.fireModelChanged("alpha", alpha);
	}

	public void setClearColor(ColorModel clearColor) {
		this.clearColor = clearColor;
		this.fireModelChanged("clearColor", clearColor);
	}

	public void setDefaultFeatureInfoCharset(String defaultFeatureInfoCharset) {
		// The key is defaultFeatureInfoCharset, whereas WMSStyleModel reports the same setting as
		// strDefaultFeatureInfoCharset, so code matching on keys must handle both spellings.
		this.defaultFeatureInfoCharset = defaultFeatureInfoCharset;
		this.fireModelChanged("defaultFeatureInfoCharset", defaultFeatureInfoCharset);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		this.fireModelChanged("enabled", enabled);
	}

	public void setFeatureInfoRegExp(String featureInfoRegExp) {
		this.featureInfoRegExp = featureInfoRegExp;
		this.fireModelChanged("featureInfoRegExp", featureInfoRegExp);
	}

	public void setFormat(String format) {
		this.format = format;
		this.fireModelChanged("format", format);
	}

	public void setIgnoreFeatureInfo(boolean ignoreFeatureInfo) {
		this.ignoreFeatureInfo = ignoreFeatureInfo;
		this.fireModelChanged("ignoreFeatureInfo", ignoreFeatureInfo);
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
		this.fireModelChanged("layerName", layerName);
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

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
		this.fireModelChanged("serverURL", serverURL);
	}

	public void setStyle(String style) {
		this.style = style;
		this.fireModelChanged("style", style);
	}

	public void setTileMatrixSet(String tileMatrixSet) {
		this.tileMatrixSet = tileMatrixSet;
		this.fireModelChanged("tileMatrixSet", tileMatrixSet);
	}

	public void setTileSetThreshold(double tileSetThreshold) {
		this.tileSetThreshold = tileSetThreshold;
		this.fireModelChanged("tileSetThreshold", tileSetThreshold);
	}

	public void setUseClearColor(boolean useClearColor) {
		this.useClearColor = useClearColor;
		// Reported as useClearColor, while WMSStyleModel uses bolUseClearColor for the same
		// setting.
		this.fireModelChanged("useClearColor", useClearColor);
	}

	public void setVersion(String version) {
		this.version = version;
		this.fireModelChanged("version", version);
	}
}

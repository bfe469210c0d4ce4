package de.garverex.riwajump.model.style;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Serialized under the alias "AbstractCadStyle". Despite the name, the class is concrete and can
 * be instantiated.
 */
@XStreamAlias("AbstractCadStyle")
public class AbstractCadStyleModel extends StyleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fields are protected so subclasses can read and change them without firing change events.
     */
    protected boolean enabled = true;

    protected boolean showTooltips = true;
    protected boolean useOrderBy = false;

    /**
     * "_buildIn" is the default symbol store when none is set.
     */
    protected String strSymStore = "_buildIn";
    protected int intUnitLength = 1;
    protected int intUnitOri = 0;


    /**
     * No-op here. It is a hook that subclasses override to drop state they do not need.
     */
    public void cleanUp() {
    }

    /**
     * @return Returns the intUnitLength.
     */
    public int getIntUnitLength() {
        return intUnitLength;
    }

    /**
     * @return Returns the intUnitOri.
     */
    public int getIntUnitOri() {
        return intUnitOri;
    }

    /**
     * @return Returns the strSymStore.
     */
    public String getStrSymStore() {
        return strSymStore;
    }

    /**
     * @return Returns the enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return Returns the showTooltips.
     */
    public boolean isShowTooltips() {
        return showTooltips;
    }

    /**
     * @return boolean useOrderBy.
     */
    public boolean isUseOrderBy() {
        return useOrderBy;
    }
    /**
     * @param enabled
     *            The enabled to set.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Fires after assignment so listeners read the new value. The same order holds in every
        // setter below.
        fireModelChanged("enabled", enabled);
    }

    /**
     * @param intUnitLength
     *            The intUnitLength to set.
     */
    public void setIntUnitLength(int intUnitLength) {
        this.intUnitLength = intUnitLength;
        fireModelChanged("intUnitLength", intUnitLength);
    }

    /**
     * @param intUnitOri
     *            The intUnitOri to set.
     */
    public void setIntUnitOri(int intUnitOri) {
        this.intUnitOri = intUnitOri;
        fireModelChanged("intUnitOri", intUnitOri);
    }

    /**
     * @param showTooltips
     *            The showTooltips to set.
     */
    public void setShowTooltips(boolean showTooltips) {
        this.showTooltips = showTooltips;
        fireModelChanged("showTooltips", showTooltips);
    }

    /**
     * @param strSymStore
     *            The strSymStore to set.
     */
    public void setStrSymStore(String strSymStore) {
        this.strSymStore = strSymStore;
        fireModelChanged("strSymStore", strSymStore);
    }

    /**
     * @param useOrderBy
     *            The useOrderBy to set.
     */
    public void setUseOrderBy(boolean useOrderBy) {
        this.useOrderBy = useOrderBy;
        fireModelChanged("useOrderBy", useOrderBy);
    }

}

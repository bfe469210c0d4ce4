/*
 * Top-level project object, saved under the XML name project: it records the running Java version
 * and a project format number when constructed, links to its LayerManagerModel and carries a
 * Blackboard of project properties. Its setters notify listeners through fireModelChanged.
 */
package de.garverex.riwajump.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Entity Class, wraps the jump Taskframe. 
 * <br/><br/>
 * Example: <code>
 * Blackboard bb = taskModel.getBlackboard();<br/>
 * bb.put("program/lastCommand", "create-point");
 * <br/>
 * </code>
 * 
 */
@XStreamAlias("project")
public class TaskModel extends JumpModel implements Serializable {

	public static final int PROJECT_VERSION = 18;

	private static final long serialVersionUID = 1L;

	private LayerManagerModel layerManager;
	private String version;
	private String javaversion;
	private int prjversion;

	/** 	Itemlist Map for jump project file (xpj)  */
	private Blackboard bb;

	/**
	 * No events fire from the constructor, because the intelligence is still null while it runs.
	 */
	public TaskModel() {
		// Taken from the JVM running this code at construction, not from any stored project.
		this.javaversion = System.getProperty("java.version");
		// New projects start at PROJECT_VERSION; setPrjversion can replace it afterwards.
		this.prjversion = PROJECT_VERSION;
		this.bb = new Blackboard();
	}

	public Blackboard getBlackboard() {
		return bb;
	}

	public String getJavaversion() {
		return javaversion;
	}

	public LayerManagerModel getLayerManager() {
		return layerManager;
	}

	public int getPrjversion() {
		return prjversion;
	}

	public String getVersion() {
		return version;
	}

	public void setJavaversion(String javaversion) {
		this.javaversion = javaversion;
		fireModelChanged("javaversion", javaversion);
	}

	public void setLayerManager(LayerManagerModel layerManager) {
		this.layerManager = layerManager;
		fireModelChanged("layerManager", layerManager);
	}

	public void setPrjversion(int prjversion) {
		this.prjversion = prjversion;
		fireModelChanged("prjversion", prjversion);
	}

	public void setVersion(String version) {
		this.version = version;
		fireModelChanged("version", version);
	}
}

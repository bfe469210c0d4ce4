/*
 * Holds the root category of the layer tree, a reference to the owning task and a Blackboard of
 * free properties; both setters notify listeners through fireModelChanged.
 */
package de.garverex.riwajump.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.layerable.CategoryModel;

import java.io.Serializable;

/**
 * Entity class, wraps the jump LayerManager.
 * <br/><br/>
 */
@XStreamAlias("layerManager")
public class LayerManagerModel extends JumpModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private CategoryModel rootcat;
	/**
	 * Transient, so Java serialization and XStream by default skip it and it is null after reading
	 * back.
	 */
	private transient TaskModel task;
	/**
	 * Made once per instance, but the inherited shallow clone shares this Blackboard with the
	 * copy.
	 */
	private final Blackboard 	blackboard;

	public LayerManagerModel() {
		this.blackboard = new Blackboard();
	}

	public Blackboard getBlackboard() {
		return blackboard;
	}

	public CategoryModel getRootcat() {
		return rootcat;
	}

	public TaskModel getTask() {
		return task;
	}

	public void setRootcat(CategoryModel rootcat) {
		this.rootcat = rootcat;
		fireModelChanged("rootcat", rootcat);
	}

	public void setTask(TaskModel task) {
		this.task = task;
		fireModelChanged("task", task);
	}
}

package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Collection owning all searches configured by the user.
 */
@XStreamAlias("searchcol")
public class SearchCollectionModel extends JumpModel implements Serializable, Iterable<SearchModel> {

	/** Serial version id */
	private static final long serialVersionUID = 1L;

	// List holding all initialized searches
	@XStreamAlias("searchlist")
	private List<SearchModel> lstSearch = new ArrayList<>();

	/**
	 * Adds a search to the Collection.
	 * 
	 * @param search
	 *            to be added to the collection
	 * @return Index value of the added search in the search list or -1 if it could not be added
	 */
	public int addSearch(SearchModel search) {

		// If the search could be added return the index of the element
		if (lstSearch.add(search)) {
			// The list is kept ordered by name after every single add, so the returned index is
			// the sorted position, not the end.
			sortList();
			fireModelChanged("searches_add", search);
			// indexOf returns the first element equal to search, which may differ if an equal
			// search was already present.
			return lstSearch.indexOf(search);
		}

		return -1;
	}

	/**
	 * Creates a copy of this collection holding clones of all searches.
	 */
	@Override
	public SearchCollectionModel clone() throws CloneNotSupportedException {

		// super.clone shares the list, so a new list of cloned searches replaces it. Root searches
		// bring their own cloned sub searches along.
		SearchCollectionModel clone = (SearchCollectionModel) super.clone();

		// Clone all searches and add them to the new collection
		clone.lstSearch = new ArrayList<SearchModel>();
		for (SearchModel search : lstSearch) {
			clone.lstSearch.add(search.clone());
		}

		return clone;
	}

	/**
	 * Adds a search on a specific index to the list.
	 * 
	 * @param index
	 *            index the search should be added to
	 * @param search
	 *            search to be added
	 */
	public void addSearch(int index, SearchModel search) {
		// Inserts without sorting, so the name order holds only until the next sortList or
		// single-argument addSearch. index must be 0 to size, otherwise IndexOutOfBoundsException.
		lstSearch.add(index, search);
		fireModelChanged("searches_add", search);
	}

	/**
	 * Adds a whole collection of searches to the list.
	 * 
	 * @param lstSearches
	 *            SearchCollectionModel which should be merged with this collection
	 */
	public void addSearches(SearchCollectionModel lstSearches) {
		if (lstSearches != null) {
			// The other collection's search objects are added as they are, not cloned and not
			// sorted. Afterwards both collections hold the same instances.
			lstSearch.addAll(lstSearches.lstSearch);
			fireModelChanged("seraches_addall", lstSearches);
		}
	}

	/**
	 * Removes all searches from the collection.
	 */
	public void clearSearch() {
		lstSearch.clear();
		// This event carries no value.
		fireModelChanged("searches_clear", null);
	}

	/**
	 * Returns the search at the given index position.
	 * 
	 * @param index
	 *            of the search internal list of searches
	 * @return search at the index position
	 */
	public SearchModel get(int index) {
		return lstSearch.get(index);
	}

	/**
	 * Returns the search with the corresponding name.
	 * 
	 * @param searchName
	 *            to be obtained
	 * @return search with corresponding name
	 */
	public SearchModel getByName(String searchName) {
		for (SearchModel search : lstSearch) {

			// If search name is equal return the found search
			if (search.getName().equals(searchName)) {
				return search;
			}
		}

		return null;
	}

	/**
	 * Returns the whole search list with all searches.
	 * 
	 * @return list of searches
	 */
	public List<SearchModel> getInternalList() {
		// The live list. Changes made through it bypass events and sorting.
		return lstSearch;
	}

	/**
	 * Checks if the collection is empty.
	 * 
	 * @return <code>true</code> if the collection is empty, <code>false</code> if not
	 */
	public boolean isEmpty() {
		return lstSearch.isEmpty();
	}

	/**
	 * Returns an iterator over all searches.
	 * 
	 * @return iterator over elements
	 */
	@Override
	public Iterator<SearchModel> iterator() {
		return lstSearch.iterator();
	}

	/**
	 * Removes the given search from the collection.
	 * 
	 * @param search
	 *            to be removed
	 * @return <code>true</code> if the search was successfully removed, <code>false</code> if not
	 */
	public boolean removeSearch(SearchModel search) {

		// If the search could be removed
		if (lstSearch.remove(search)) {
			fireModelChanged("searches_remove", search);
			return true;
		}

		return false;
	}

	/**
	 * Replaces a search in the collection with another one.
	 * 
	 * @param oldSearch
	 *            the to be replaced search
	 * @param newSearch
	 *            the new search
	 */
	public void replaceSearch(SearchModel oldSearch, SearchModel newSearch) {

		// Check if the search to replace is in the collection
		if (lstSearch.contains(oldSearch)) {
			// Listeners see a remove event followed by an add event. The new search lands at its
			// sorted position, not at the old one's index.
			removeSearch(oldSearch);
			addSearch(newSearch);
		}
	}

	/**
	 * Returns the size of the collection
	 * 
	 * @return number of elements inside the collection
	 */
	public int size() {
		return lstSearch.size();
	}

	/**
	 * Sort all searches in the list.
	 */
	public void sortList() {
		// Uses SearchModel.compareTo, which orders by name. The sort is stable, so searches with
		// equal names keep their relative order.
		Collections.sort(lstSearch);
	}

}

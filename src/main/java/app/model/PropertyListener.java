/*
 * Single-method callback that receives a property's name and its new value.
 */
package app.model;

@FunctionalInterface
public interface PropertyListener {

    public void onPropertyChanged(String propertyName,
                                  Object propertyValue);

}

/*
 * Declares an empty getAllowFeature operation that sets no response content.
 */
package personal;

import ischool.dsa.interfaces.DocumentService;

public class Feature extends DocumentService {

    public void getAllowFeature() {
    }

}

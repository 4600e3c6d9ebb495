/*
 * Serializable root type for the items that adapters and view holders pass around, as in refreshUi
 * and OnItemRefreshListener.
 */
package com.app.devlib.base;

import java.io.Serializable;

public class BaseBean implements Serializable {
}

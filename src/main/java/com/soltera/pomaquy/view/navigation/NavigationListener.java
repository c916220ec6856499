/*
 * Tab callbacks: a newly selected position, or the current one reselected.
 */
package com.soltera.pomaquy.view.navigation;

public interface  NavigationListener{

public void onItemSelected(int position);

public void onItemReselected(int position);
}

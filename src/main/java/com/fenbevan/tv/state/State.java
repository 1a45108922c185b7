/*
 * Contract for one screen in the navigation tree driven by StateManager: lifecycle callbacks,
 * parent links, input events and paging.
 */
package com.fenbevan.tv.state;

import java.util.List;

public interface State {
	void onEnter( boolean isReturning );
	void onExit();
	void onReturnFromChildState();
	public State getParent();	
	void doTransition(Object event);
	public List<State> getAncestors();
    void sort(String sort, String sortOrder, String letter);
	void nextPage();
	void prevPage();
}

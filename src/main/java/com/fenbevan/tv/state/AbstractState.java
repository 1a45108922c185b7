/*
 * Base state holding the parent link and an injected StateManager, with empty default hooks that
 * subclasses override as needed.
 */
package com.fenbevan.tv.state;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractState implements State
{
	private State parent;
	
	@Inject
	protected StateManager stateManager;
	
	@Override
	public State getParent()
	{
		return parent;
	}

	public void setParent(State parent)
	{
		this.parent = parent;
	}
	
	@Override
	public List<State> getAncestors()
	{
		// Walks the parent chain, inserting each parent at index 0 so the list runs from the root
		// down. For C with parent B whose parent is A, it returns [A, B]; the state itself is
		// never included.
		List<State> ancestors = new ArrayList<State>();
		
		State tmpParent = getParent();
		while(tmpParent != null)
		{
			ancestors.add(0, tmpParent);
			tmpParent = tmpParent.getParent();
		}
		
		return ancestors;
	}
	
	@Override
	public void doTransition(Object context) {}

	@Override
	public void onEnter(boolean isContinuation){}
	
	@Override
	public void onExit() {}

	@Override
	public void onReturnFromChildState() {}

	@Override
	public void sort(String sortField, String sortDir, String letter) {}
}

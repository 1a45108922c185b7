/*
 * Keeps one current screen state per context and moves between states linked into a tree by
 * getParent. enter(target) compares the ancestry of the current state and the target to decide
 * which states get onExit and which get onEnter: returning to the parent, opening a child,
 * switching through a shared ancestor, or leaving for an unrelated branch. The transition, paging
 * and sort calls go to the current state, so something must be entered first.
 */
package com.fenbevan.tv.state;

import java.util.List;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;

@ContextSingleton
public class StateManager {

	private State currentState;
	private State initialState;

	public StateManager() {
	}

	public void setInitialState( State initialState ) {
		this.initialState=initialState;
	}

	public StateManager( State initialState ) {
		this.initialState=initialState;
	}

	/**
	 * Runs onEnter(false) again on the current state without exiting anything; it does nothing
	 * before the first enter.
	 */
	public void enter()	{
		if ( currentState!=null ) { currentState.onEnter( false ); }
	}

	public State getCurrentState() {
		return currentState;
	}


	public void enter( State targetState ) {

		if ( currentState==null ) {
			currentState=targetState;
			targetState.onEnter( false );
			return;
		}

		// Entering the state that is already current is a no-op, so no onEnter runs again.
		if ( targetState.equals( currentState ) ) { return; }

		boolean currentIsFollowing=isDescendantOfCurrent( targetState );
		State commonParent=getCommonParent( targetState, currentState );

		boolean isReturning = false;
		// Back to the parent: only the current state exits, and the parent then gets
		// onEnter(true).
		if ( currentState.getParent()!=null && currentState.getParent().equals( targetState ) ) {
			Ln.i( "state: Returned from child" );
            // Exit current state, enter backtracked
			currentState.onExit();
			isReturning = true;
		
			// new child of same parent/ancestor (entering from parent)		
		} else if ( targetState.getParent()!=null && targetState.getParent().equals( currentState ) ) {
			Ln.i( "state: Entered from parent" );
			
		} else if ( commonParent!=null) { 
			
			Ln.i( "state: Have common ancestor" );			
			State s=currentState;
			while (!s.equals(commonParent)) { 
				s.onExit();
				s = s.getParent();
			}
			
			List<State> targetStateAncestors = targetState.getAncestors();			
			for (int i=targetStateAncestors.indexOf(commonParent)+1;i< targetStateAncestors.size(); i++) {
				targetStateAncestors.get(i).onEnter(false);
			}
			
		} else if ( ! currentIsFollowing ) { 
			// exit current traversing up path			
			Ln.i( "state: Not is descendant" );
			State s=currentState;
			while( s!=null ) {
				s.onExit();
				s = s.getParent();
			}
			
		} // else target is a descendant of current state

		// Enter target state
		currentState = targetState;
		currentState.onEnter( isReturning );
	}

	public void initialize() {
		// Takes effect only once; after a state has been entered it does nothing.
		if ( currentState == null && initialState != null ) {
            enter(initialState);
        }
	}

	private boolean isDescendantOfCurrent( State targetState ) {
		return isDescendantOfState(targetState, currentState);		
	}	
	
	private boolean isDescendantOfState( State targetState, State s1 ) {
		
		if ( targetState == null || s1 == null ) return false;		
		// Starts at the target's parent, so a state never counts as its own descendant.
		State s2=targetState.getParent();		
		while( s2 != null) {
			if ( s2.equals(s1) ) return true;						
		    s2 = s2.getParent();
		}		
		return false;
	}	
	
	/**
	 * Walks both ancestor lists from index 0 and keeps the last equal entry: [R, A, B] and [R, A,
	 * C] give A. It returns null if either list is empty or the first entries differ.
	 */
	private State getCommonParent( State targetState, State currentState ) {
		
		List<State> targetAncestors = targetState.getAncestors();
		List<State> currentAncestors = currentState.getAncestors();		
		int numParents = Math.min( targetAncestors.size(), currentAncestors.size() );
		
		if ( numParents==0 ) { return null ; }
		
		State parent = null;
		for ( int i=0; i < numParents; i++) {
			State targetAncestor = targetAncestors.get(i);
			if ( targetAncestor.equals( currentAncestors.get(i) ) ) { 
				parent=targetAncestor; 
			} else {
				break;
			}
		}
		Ln.i( "Parents: %s", parent );
		return parent;
	}    
	
	public void doTransition( Object event ) {
		currentState.doTransition(event);
	}

	public void nextPage() {
		currentState.nextPage();
	}

	public void prevPage() {
		currentState.prevPage();
	}

	public void sort(String sort, String sortOrder, String letter) {
		currentState.sort(sort,sortOrder,letter);
	}


}

/*
 * Replaces the parent's Twitter accessor with a new one and logs it out. If a fresh login then
 * succeeds, it stores the accessor in socialAccounts and reloads the friends grammar when a
 * friends mode exists. The menu is reloaded in every case.
 */
package com.mellano.voicerec;

class ProfileMenu$2 implements Runnable {
	final ProfileMenu owner;

	ProfileMenu$2(ProfileMenu owner) {
	  this.owner = owner;
	}

	public void run() {
    	owner.parent.twitterAccessor = new TwitterAccessor(owner.parent);
    	
    	owner.parent.twitterAccessor.logout();
	    
	    if (owner.parent.twitterAccessor.ensureLogin()) {
	    	owner.parent.socialAccounts.twitter = owner.parent.twitterAccessor;
	    	if (owner.parent.twitterFriendsMode != null) {
	    		((FriendsList)owner.parent.twitterFriendsMode).reloadGrammarAsync();
	    	}
	    }
        owner.parent.reloadMenu();
	}
}

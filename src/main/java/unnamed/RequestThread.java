/*
 * Runs server requests on a background thread so that callers never block on the network. Each
 * request method appends one entry to three parallel vectors (type, listener, argument string)
 * under the object's lock and wakes the worker. run takes entries from the front in arrival order,
 * makes the HTTP call through GameMidlet's helpers and reports the outcome to that entry's
 * listener. stop ends the loop and skips callbacks for a request still being processed.
 */
package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * This class executes network requests in a separate thread 
 */
public final class RequestThread implements Runnable
{
	/**
	 * run compares types by reference, so only these shared Integer objects select the special
	 * branches. Each value passed to request becomes a new Integer and reaches the final branch,
	 * even when it equals one of these.
	 */
	private static final Integer OP_SCORE_SUBMIT	= new Integer( -1 );
	private static final Integer OP_NICKNAME_FETCH	= new Integer( -2 );
	private static final Integer OP_POST_RATING		= new Integer( -3 );
	private static final Integer OP_RECOMMEND		= new Integer( -4 );
	private static final Integer OP_REGISTER		= new Integer( -5 );

	
	/**
	 * The three vectors stay index-aligned: each enqueue adds one element to each vector, and run
	 * removes index 0 from all three inside one synchronized block.
	 */
	private Vector requestTypes = new Vector();		// Integer element
	private Vector requestListeners = new Vector();	// GameCallback element
	private Vector requestArgs = new Vector();		// String element, optional

	/**
	 * Volatile, so the worker sees a stop outside the lock as well as inside the wait loop.
	 */
	private volatile boolean stopped = false;


	/**
	 * Initializes GameMidlet before starting the worker, so any queued request finds the MIDlet's
	 * properties available.
	 */
	public RequestThread( MIDlet aMIDlet )
	{
		GameMidlet.initialize( aMIDlet );	
		(new Thread( this )).start();
	}



	// ---- Generic high score module

	public final synchronized void request( int aType, GameCallback aListener )
	{
		// The worker's final branch passes aType to GameMidlet.addHighScore as the score and gives
		// the returned text to onScoreSubmitted.
		requestTypes.addElement( new Integer( aType ) );
		requestListeners.addElement( aListener );
		requestArgs.addElement( null );

		notify();
	}



	// ---- MidpUtility module

	/**
	 * Add request to read highscore information
	 * @param aListener
	 * @param aLevelId
	 * @param aNumRelated
	 */
	public final synchronized void requestHighScore( GameCallback aListener, int aLevelId, int aNumRelated )
	{
		requestTypes.addElement( OP_SCORE_SUBMIT );
		requestListeners.addElement( aListener );
		// Stored as level|count; run splits the string at the last bar and parses both halves as
		// ints.
		requestArgs.addElement( aLevelId + "|" + aNumRelated );

		notify();
	}

	public final synchronized void requestNickname( GameCallback aListener )
	{
		requestTypes.addElement( OP_NICKNAME_FETCH );
		requestListeners.addElement( aListener );
		requestArgs.addElement( null );

		notify();
	}
	
	public final synchronized void requestRegister( String aMail, String aNickname, GameCallback aListener )
	{
		requestTypes.addElement( OP_REGISTER );
		requestListeners.addElement( aListener );
		// Joined with a bar so that run can split the mail from the nickname at the last bar; a
		// null nickname stores the mail alone.
		requestArgs.addElement( ( aNickname == null ) ? aMail : ( aMail + "|" + aNickname ) );

		notify();
	}


	/**
	 * Post rating to the server 
	 * @param aRating rating value
	 * @param aListener the request result callback
	 */
	public final synchronized void requestPostRating( int aRating, GameCallback aListener )
	{
		requestTypes.addElement( OP_POST_RATING );
		requestListeners.addElement( aListener );
		requestArgs.addElement(  Integer.toString( aRating ) );

		notify();
	}

	/**
	 * Obtain recommended games from the server
	 * @param aListener the request result callback
	 */
	public final synchronized void requestRecommendations( GameCallback aListener )
	{
		requestTypes.addElement( OP_RECOMMEND );
		requestListeners.addElement( aListener );
		requestArgs.addElement( null );

		notify();
	}



	// ---- Request thread module

	public final void stop()
	{
		// The flag is set before notify, so a waiting worker sees it when it wakes and returns. A
		// request already in progress still completes, but its callback is skipped.
		stopped = true;
		synchronized( this ) {
			notify();
		}
	}


	public final void run()
	{
		while( !stopped )
		{
			Integer reqType;
			GameCallback listener;
			String reqArgs;


			// Wait for the nearest event in the queue to occur
			synchronized( this )
			{
				// The loop waits again if woken with an empty queue; an interrupt is ignored.
				while( requestTypes.size() == 0 )
				{
					try {
						wait();
					} catch( InterruptedException e ){}
					if( stopped ) return;
				}

				// Reading and removing index 0 of all three vectors under one lock keeps them
				// aligned with concurrent enqueues. The network work runs after the lock is
				// released, so enqueuing never waits on it.
				reqType = (Integer) requestTypes.elementAt( 0 );
				listener = (GameCallback) requestListeners.elementAt( 0 );
				reqArgs = (String) requestArgs.elementAt( 0 );


				requestTypes.removeElementAt( 0 );
				requestListeners.removeElementAt( 0 );
				requestArgs.removeElementAt( 0 );
			}


			// Now emit the event
			
			if( reqType == OP_SCORE_SUBMIT )
			{
				// For example, "3|10" splits at index 1 into level 3 and count 10, and the table
				// is then fetched with no privileged field.
				int splitIdx = reqArgs.lastIndexOf( (int)'|' );
				int levelId = Integer.parseInt( reqArgs.substring( 0, splitIdx ) );
				int numRelated = Integer.parseInt( reqArgs.substring( splitIdx + 1 ) );

				DataInputStream highscore = GameMidlet.getHighScore( levelId, numRelated, null );

				Sprite sprite = null;
				if ( highscore != null )
				{
					// Initialize sprite from stream
					sprite = new Sprite( null );
					// A readFrom result above -1 counts as success, and continue skips the failure
					// callback below. A null stream or a -1 result falls through to
					// onHighScoreFailed unless the thread was stopped.
					if ( sprite.readFrom( highscore ) > -1 && !stopped )
					{
						listener.onHighScoreLoaded( sprite ); // Notify listener
						continue;
					}
				}

				if ( !stopped )
					listener.onHighScoreFailed();  // Notify listener
			}
			
			else if( reqType == OP_NICKNAME_FETCH )
			{
				StringBuffer nickname = new StringBuffer();
				// lookupUserProp returns 0 on any failure, so only a positive code counts as a
				// received nickname.
				int hr = GameMidlet.lookupUserProp( "nickname", nickname );

				if( !stopped )
				{
					if( hr > 0 )
						listener.onNicknameReceived( nickname.toString() );
					else
						listener.onNicknameFailed( hr );
				}
			}

			else if( reqType == OP_POST_RATING )
			{
                System.out.println("Post rating");
				// A 0 from postRating on failure and any non-positive server code both lead to
				// onRatingFailed.
				int hr = postRating( Integer.parseInt( reqArgs ) );
                System.out.println("Rating posted");
				if( !stopped )
				{
					if( hr > 0 )
						listener.onRatingPosted();
					else
						listener.onRatingFailed();
				}
			}
			
			else if( reqType == OP_RECOMMEND )
			{
				// Only null counts as a failure; a positive code with zero entries still reports
				// success.
				Vector list = fetchRecommendations();

				if( !stopped )
				{
					if( list != null )
						listener.onRecommendationsReceived();
					else
						listener.onRecommendationsFailed();
				}
			}

			else if( reqType == OP_REGISTER )
			{
				// Without a bar, the whole argument is the mail and nickname stays null, so
				// registerUser sends no nickname field.
				int splitIdx = reqArgs.lastIndexOf( (int)'|' );
				String mail;
				String nickname = null;

				if( splitIdx != -1 )
				{
					mail = reqArgs.substring( 0, splitIdx );
					nickname = reqArgs.substring( splitIdx + 1 );
				}
				else
					mail = reqArgs;


				int hr = registerUser( mail, nickname );

				if( !stopped )
				{
					// Here zero counts as success, and registerUser returns -1 when any step
					// fails.
					if( hr >= 0 )
						listener.onRegistered();
					else
						listener.onRegisterFailed( hr );
				}
			}
			

			else
			{
				StringBuffer outR = new StringBuffer();

				// A non-negative code from addHighScore counts as success, and outR then holds the
				// text the server sent after the code.
				int nRecords = GameMidlet.addHighScore( reqType.intValue(), null, null, outR );

				if( !stopped )
				{
					if( nRecords >= 0 )
						listener.onScoreSubmitted( outR.toString() );
					else
						listener.onScoreSubmitFailed();
				}
			}
		}
	}

	
	// Post game rating
	private static int postRating( int aRating ) 
	{
		// Returns the server code, or 0 if any step fails; the close order matches
		// GameMidlet.closeStreams.
		HttpConnection aConnection = null;
		DataInputStream aResponseStream = null;
		DataOutputStream aPostStream = null;
		int retCode = 0;

		try 
		{
			aConnection = GameMidlet.openConnection();
			aPostStream = GameMidlet.openPostStream( aConnection, 1 );

			aPostStream.writeUTF( "M7RateGame" ); 
			aPostStream.writeInt( aRating );

			aResponseStream = GameMidlet.readResponse( aConnection );
			retCode = aResponseStream.readInt();
		} 
		catch ( Exception e ) { } 
		finally 
		{
			if ( aPostStream != null )
				try { aPostStream.close(); } catch ( IOException e ) { }
			if ( aResponseStream != null )
				try { aResponseStream.close(); } catch ( IOException e ) { }
			if ( aConnection != null ) 
		    	try { aConnection.close(); } catch ( IOException e ) { }	                  	
		}

		return retCode;
	 }

	// Fetch recommended games from the server
	private static Vector fetchRecommendations()
	{
		// Returns the list of strings only when the return code is positive. A zero or negative
		// code returns null, as does any exception.
		HttpConnection aConnection = null;
		DataInputStream aResponseStream = null;
		DataOutputStream aPostStream = null;
		Vector retResult = null;

		try
		{
			aConnection = GameMidlet.openConnection();

			aPostStream = GameMidlet.openPostStream( aConnection, 1 );

			aPostStream.writeUTF( "M7RecommendGame" );

			aResponseStream = GameMidlet.readResponse( aConnection );
			int retCode = aResponseStream.readInt();

			if( retCode > 0 )
			{
				int listSize = aResponseStream.readInt();
				// A negative count is treated as a malformed reply: the thrown IOException is
				// caught below and the result is reset to null, the same as a reply that ends
				// partway through the list.
				if( listSize < 0 )
					throw new IOException();
				retResult = new Vector();

				for( int i = 0 ; i < listSize ; ++i )
				{
					retResult.addElement( aResponseStream.readUTF() );
				}
			} 
		}
		catch ( Exception e ) { retResult = null; } 
		finally 
		{
			if ( aPostStream != null )
				try { aPostStream.close(); } catch ( IOException e ) { }
			if ( aResponseStream != null )
				try { aResponseStream.close(); } catch ( IOException e ) { }
			if ( aConnection != null ) 
				try { aConnection.close(); } catch ( IOException e ) { }
		}
		
		return retResult;
	}



	// Register user mail and optional nickname
	private static int registerUser( String aMail, String aNickname )
	{
		HttpConnection aConnection = null;
		DataInputStream aResponseStream = null;
		DataOutputStream aPostStream = null;
		// Starts at -1, so a failure before the code is read reports as an error to run.
		int retCode = -1;

		try
		{
			aConnection = GameMidlet.openConnection();

			aPostStream = GameMidlet.openPostStream( aConnection, 1 );

			aPostStream.writeUTF( "M7Register" );
			aPostStream.writeUTF( aMail );

			// The nickname field is written only when one is present, so the request body's length
			// depends on it.
			if( aNickname != null )
				aPostStream.writeUTF( aNickname );

			aResponseStream = GameMidlet.readResponse( aConnection );
			retCode = aResponseStream.readInt();	// Ret code
		}
		catch ( Exception e ) { } 
		finally 
		{
			if ( aPostStream != null )
				try { aPostStream.close(); } catch ( IOException e ) { }
			if ( aResponseStream != null )
				try { aResponseStream.close(); } catch ( IOException e ) { }
			if ( aConnection != null ) 
				try { aConnection.close(); } catch ( IOException e ) { }
		}

		return retCode;
	}
}

/*
 * Controls the player sprite: update runs once per tick, counting down invincibility, refilling
 * flight time on the ground, ending the hurt phase, running a sweep or a powered blow, collecting
 * any touched item and then moving by moveMode, 0 on the ground, 1 falling and 2 flying. Input
 * methods such as walk, fly and startSweeping only set velocities and phases, which the next
 * update acts on. Twenty sweeps switch powerMode to 1 for 120 ticks.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Sprite
{
	public int powerMode;
	public int sweepTimer;
	public int powerTimer;
	public int moveMode;
	public int velX;
	public int velY;
	public boolean onStairs;
	public int flightTime;
	public int trashLevel;
	public int counter;
	public Sprite trashPile;
	private int halfWidth;
	/**
	 * Set by onCollide and lowered once per update; isVulnerable and drawBlinking both read it.
	 */
	private int invincibleTimer;

	// Sand når spilleren ikke er usårlig
	public final boolean isVulnerable()
	{
		if( invincibleTimer == 0 )
			return true;
		
		return false;
	}

	private void setPhase( int newPhase )
	{
		phase = newPhase;

		counter = 0;
		// Animation rows come in sets of six per power mode, e.g. powerMode 1 and phase 2 give row
		// 8.
		setAnimation( 6 * powerMode + phase );
	}
	
	// Opdaterer spilleren hvert billede
	public final void update()
	{
		advanceFrame( );	

		if( invincibleTimer > 0 )
			invincibleTimer--;
	
		// On the ground flightTime refills by 1 per tick, up to 30. moveFlying spends it.
		if( moveMode == 0 )
			flightTime = GameMidlet.minInt( flightTime + 1 , 30 );
	
		// setPhase(3) zeroed counter, so the knockback lasts until the sixth update in phase 3.
		if( phase == 3 && ++counter > 5 )
		{
			velX = 0;
			setPhase( 0 );
		}
	
		if( powerMode == 0 )  // Normal state
		{
			if( phase == 2 )
				updateSweeping( );
		}
		else if( powerMode == 1 )
		{
			// The powered blow lands once its animation has played through, striking at most one
			// target of each kind.
			if( phase == 2 && ++counter >= GameMidlet.animationLength( GameMidlet.ensureAnimations( sequence ) , animation ) )
			{
				Enemy hooligan = GameMidlet.findTouchingTarget( );
	
				if( hooligan != null )
					hooligan.takeBlow( this );
	
				Sprite trashCan = GameMidlet.findTouchingObject( );
	
				if( trashCan != null )
					trashCan.onPlayerHit( this );
	
				Enemy dog = GameMidlet.findTouchingRoamer( );
	
				if( dog != null )
					dog.showPoints( );
	
				velX = 0;
	
				setPhase( 0 );
			}
	
			if( --powerTimer == 0 )
				deactivate( );
		}
	
		Sprite item = GameMidlet.findTouchingItem( );
	
		if( item != null )
			item.collect( );
	
		updateMotion( );
	}

	/**
	 * Each round lasts 12 ticks and ends with one sweepPile call; a pile that has not run out
	 * starts another round, which searches for a nearby pile again.
	 */
	private final void updateSweeping()
	{
		if( --sweepTimer == 0 )
		{
			if( trashPile != null )
			{
				// sweepPile activates mode 1 on every 20th call and then returns true.
				if( sweepPile( ) )
					stopSweeping( );
				else
					startSweeping( );
			}
			else
				stopSweeping( );
		}
	}

	private void resetState()
	{
		velY = 0;
		velX = 0;

		setPhase( 0 );
	}

	/**
	 * Indexed by powerMode times 2, plus 0 for walking or 1 for flying and stairs, e.g.
	 * getSpeed(1) with power on reads 10922.
	 */
	private static final int[] speeds = { 13653 , 8192 , 16384 , 10922 };

	private final int getSpeed( int index )
	{
		return speeds[ ( powerMode << 1 ) + index ];
	}

	private boolean isWalking()
	{
		if( phase == 1 )
			return true;

		return false;
	}

	public final void activate()
	{
		GameMidlet.playMusic( 44 );

		powerMode = 1;
		powerTimer = 120;

		if( moveMode == 0 )
			resetState( );
		else
			setAnimation( 6 * powerMode + phase );
	}

	private void deactivate()
	{
		GameMidlet.playMusic( -1 );

		powerMode = 0;

		resetState( );
	}

	private void updateMotion()
	{
		if( phase == 4 )
			return;

		if( moveMode == 0 )
			moveOnGround( );
		else if( moveMode == 1 )
			moveFalling( );
		else if( moveMode == 2 )
			moveFlying( );
	}

	private void moveOnGround()
	{
		// Probes a quarter of the width ahead of the centre: with a width of 65536, 16384 to the
		// side.
		int frontX = x + ( velX < 0 ? -halfWidth : halfWidth ) / 2;
		GameMidlet.checkHorizontal( frontX , y , velX , height );

		x += velX + GameMidlet.hitOffset;

		GameMidlet.checkFloor( x , y , velY , halfWidth );

		y += velY + GameMidlet.hitDistance;

		int gravity = 5461;
		// Probing one gravity step below: no floor bits means falling, and bit 2 marks stairs,
		// where walk already steers velY, so only off stairs is the player pulled down.
		int probe = GameMidlet.checkFloor( x , y , gravity , halfWidth );

		onStairs = ( probe & 2 ) != 0;
		int top = probe & 15;

		if( top == 0 )
		{
			fall( );
			return;
		}

		if( !onStairs )
			y += gravity + GameMidlet.hitDistance;
	}

	private void moveFalling()
	{
		int frontX = x + ( velX < 0 ? -halfWidth : halfWidth ) / 2;
		GameMidlet.checkHorizontal( frontX , y , velX , height );

		x += velX + GameMidlet.hitOffset;

		int gravity = 5461;
		// Starting at rest, velY reaches 65532 after 12 ticks and is held at 65536 from the 13th.
		velY = GameMidlet.clampInt( velY + gravity , -65536 , 65536 );

		int delta = GameMidlet.checkFloor( x , y , velY , halfWidth );

		y += velY + GameMidlet.hitDistance;

		if( ( delta & 15 ) != 0 )
			land( );
	}

	private void moveFlying()
	{
		// While toggle 1 is off, each tick spends flightTime. At zero the player falls.
		if( !GameMidlet.isToggled( 1 ) )
		{
			if( --flightTime <= 0 )
			{
				flightTime = 0;
				fall( );
				return;
			}
		}

		int frontX = x + ( velX < 0 ? -halfWidth : halfWidth ) / 2;
		GameMidlet.checkHorizontal( frontX , y , velX , height );

		x += velX + GameMidlet.hitOffset;

		if( velY < 0 )
		{
			// y is the feet, so the ceiling check starts from the head.
			int top = y - height;
			int hit = GameMidlet.checkCeiling( x , top , velY , halfWidth );

			y += velY;

			if( ( hit & 1 ) != 0 )
				y += GameMidlet.hitDistance;
		}
		else if( velY > 0 )
		{
			int hit = GameMidlet.checkFloor( x , y , velY , halfWidth );

			y += velY;

			if( ( hit & 15 ) != 0 )
			{
				y += GameMidlet.hitDistance;
				land( );
			}
		}

		// Sænker hastighed
		velX = GameMidlet.fixedMul( velX , 62259 );
		velY = GameMidlet.fixedMul( velY , 62259 );
	}

	public final void startFlying()
	{
		if( ( phase == 0 || phase == 1 || phase == 2 ) && flightTime > 10 )
		{
			moveMode = 2;
			setPhase( 5 );
		}
	}

	public final void fly( int direction )
	{
		int speed = getSpeed( 1 );

		velY = 0;
		velX = 0;

		// Bit 2 wins over bit 1 and bit 4 over bit 8; velocity is rebuilt from zero on every call.
		if( ( direction & 2 ) != 0 )
		{
			setFlipped( false );
			velX += speed;
		}
		else if( ( direction & 1 ) != 0 )
		{
			velX -= speed;
			setFlipped( true );
		}

		if( ( direction & 4 ) != 0 )
			velY -= speed;
		else if( ( direction & 8 ) != 0 )
			velY += speed;

		setPhase( 5 );
	}
	

	// Skaber en player baseret på begyndelse plads
	public final void reset( int x , int y )
	{
		state = 255;

		setFlipped( true );
		setImageId( 11 );
		setSequence( 20 );

		halfWidth = width / 2;
		setPosition( x , y );

		flightTime = 30;

		deactivate( );
		land( );

		invincibleTimer = 0;
	}

	public final void walk( int direction )
	{
		// Stopping the sweep first turns phase 2 into phase 0, so a sweeping player can still walk.
		stopSweeping( );

		if( phase == 0 || phase == 1 )
		{
			int speed = getSpeed( 0 );
			velX = direction == 2 ? speed : -speed;
			// On stairs the step follows the slope, which rises to the right: up when
			// going right, down when going left, as fast as it goes sideways.
			velY = onStairs ? -velX : 0;

			setFlipped( direction == 1 );

			if( !isWalking( ) )
				setPhase( 1 );
		}
	}

	public final void moveOnStairs( int direction )
	{
		int speed = getSpeed( 1 );
		velX = direction == 2 ? speed : -speed;

		setFlipped( direction == 1 );
	}

	public final void moveDown()
	{
		// Mask 0xA tests bit 2, stairs as in moveOnGround, and bit 8; only then does the player
		// step one gravity step down and fall.
		if( ( phase == 0 || phase == 1 || phase == 2 ) &&
				( GameMidlet.checkFloor( x , y , 5461 , halfWidth ) & 0xA ) != 0 )
		{
			y += 5461;
			fall( );
		}
	}

	public final void stand()
	{
		if( isWalking( ) )
			resetState( );
	}

	public final boolean isSweeping()
	{
		if( phase == 2 )
			return true;

		return false;
	}

	public final void startSweeping()
	{
		if( phase == 0 || phase == 1 || phase == 2 )
		{
			velX = 0;
			sweepTimer = 12;
			// Null when no pile is near, in which case updateSweeping stops after these 12 ticks.
			trashPile = GameMidlet.findTrashPileNearby( );

			setPhase( 2 );
		}
	}

	public final void stopSweeping()
	{
		if( isSweeping( ) )
		{
			setPhase( 0 );
			trashPile = null;
		}
	}

	private void land()
	{
		velY = 0;
		velX = 0;
		moveMode = 0;

		onStairs = ( GameMidlet.checkFloor( x , y , 5461 , halfWidth ) & 2 ) != 0;

		setPhase( 0 );
	}

	public final void superBlow()
	{
		setPhase( 2 );
	}

	public final void fall()
	{
		moveMode = 1;
		setPhase( 5 );
	}

	private boolean sweepPile()
	{
		// updateTimer runs first, so even the twentieth sweep scores; trashLevel carries across
		// piles.
		boolean timedOut = trashPile.updateTimer( );

		trashLevel++;

		if( trashLevel == 20 )
		{
			trashLevel = 0;
			activate( );
			return true;
		}

		return timedOut;
	}

	// Blinker mens spilleren er usårlig
	public final void drawBlinking( Graphics g )
	{
		// Drawn only on even values, so it flickers every other tick and shows steadily once the
		// timer is zero.
		if( invincibleTimer % 2 == 0 )
			super.draw( g );
	}

	public final void onCollide( Sprite source )
	{
		GameMidlet.requestSound( 48 );

		// Pushed away from the source, e.g. a source to the left gives +16384.
		velX = source.x < x ? 16384 : -16384;
		velY = 0;

		setPhase( 3 );

		// For 36 ticks isVulnerable is false, so enemies skip their attack checks.
		invincibleTimer = 36;

		GameMidlet.vibrateIfEnabled( );
	}
}

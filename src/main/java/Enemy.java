public final class Enemy extends Sprite
{
	public int hitsLeft;  
	public int stateTimer;
	public int idleTimer;
	private int chaseTimer;	
	private boolean chasing;
	private int targetX;
	public int spawnCount;	
	public int spawnCooldown;
	private int knockback;	
	private int spawnTicks;

	/**
	 * All these tables are indexed by variant, so variant must be 0 or 1.
	 */
	public static final int[] damageSeconds = { 5 , 10 };
	public static final int[] initialHits = { 2 , 4 };
	public static final int[] points = { 10 , 20 };
	public static final int[] bonusTimes = { 20 , 40 };
	public static final int[] speeds = { 10922 , 7099 };

	// Starter en gående fjende
	public final void initWalking( int spawnX , int spawnY )
	{
		state = 252;

		setImageId( 12 );
		setSequence( 21 );

		setPosition( spawnX , spawnY );

		idleTimer = 0;
		startIdle( );
	}

	private void startIdle()
	{
		setPhase( 0 );
	}

	// Vender og begynder at gå
	private void turnAround( int direction )
	{
		setFlipped( direction == 1 );
		setPhase( 1 );
	}

	/**
	 * stateTimer counts ticks within the current phase.
	 */
	private void setPhase( int newPhase )
	{
		setAnimation( newPhase );

		phase = newPhase;
		stateTimer = 0;
	}

	// Skifter tilfældigt mellem at stå og gå
	private void tickWait()
	{
		// Setting idleTimer to 0 forces a new choice on the next tick.
		if( --idleTimer <= 0 )
		{
			if( GameMidlet.randomBoolean( ) )
			{
				turnAround( GameMidlet.randomBoolean( ) ? 1 : 2 );
				// The enemy walks for 48 to 72 ticks, or otherwise stands for 12 to 36.
				idleTimer = GameMidlet.randomRange( 48 , 72 );
			}
			else
			{
				startIdle( );
				idleTimer = GameMidlet.randomRange( 12 , 36 );
			}
		}
	}

	public final void updateWalking()
	{
		tickWait( );
		advanceFrame( );

		int stepSpeed = 8738;
		moveStep( stepSpeed );
	}

	// Går et skridt og vender ved forhindringer
	private void moveStep( int speed )
	{
		if( phase == 1 )
		{
			// Sweeps from the front edge, half the width ahead.
			int edge = x + ( flipped ? -width : width ) / 2;
			int vel = flipped ? -speed : speed;

			int hit = GameMidlet.checkHorizontal( edge , y , vel , height );

			int newX = x + vel + GameMidlet.hitOffset;
			// The step is taken only when isSolid returns true. A refused step or a sweep hit
			// turns the enemy around.
			boolean canMove = GameMidlet.isSolid( newX , y );

			if( canMove )
				x = newX;

			if( hit != 0 || !canMove )
				setFlipped( !flipped );
		}
	}

	// Starter en fjende der jager spilleren
	public final void initChase( int x , int y )
	{
		setPosition( x , y );
		// targetX keeps the start x so the enemy can walk back after a chase.
		targetX = x;

		state = 246;

		setImageId( 16 );
		setSequence( 25 );

		startIdle( );
	}

	// Fjenden følger efter spilleren når spilleren kommer tæt på
	public final void updateAi()
	{
		advanceFrame( );

		if( phase == 0 )  // Tjekker hvor spillerens koordinater er
		{
			Player2 player = GameMidlet.player;

			// Notices a player on the same y who is not invincible and within 262144, which is
			// four units.
			if( player.y == y && player.isVulnerable( ) && GameMidlet.absDiff( player.x , x ) < 262144 )
			{
				turnAround( player.x <= x ? 1 : 2 );

				chasing = true;
				chaseTimer = 0;
			}
		}
		else if( phase == 1 )
		{
			if( chasing )
			{
				// tryBite runs first, so a hit ends the chase at once. Without a hit the chase
				// gives up after 34 ticks.
				if( !tryBite( ) && ++chaseTimer == 34 )
					setPhase( 3 );
			}
			else
			{
				// Walking back lasts as many ticks as the chase counted, at least one.
				if( --chaseTimer <= 0 )
					setPhase( 0 );
			}

			moveStep( 7645 );
		}
		else if( phase == 2 )
		{
			if( ++stateTimer >= GameMidlet.animationLength( GameMidlet.ensureAnimations( sequence ) , animation ) )
				setPhase( 3 );
		}
		else if( phase == 3 )
		{
			if( !tryBite( ) )
			{
				// Keeps trying to hit for 36 ticks, then turns back toward targetX.
				if( ++stateTimer >= 36 )
				{
					turnAround( targetX <= x ? 1 : 2 );

					chasing = false;
				}
			}
		}
	}

	// Rammer spilleren hvis den står tæt på
	private boolean tryBite()
	{
		Player2 player = GameMidlet.player;

		// Hit range is one unit, 65536. This check also deals the hit and changes phase.
		if( player.y == y && player.isVulnerable( ) && GameMidlet.absDiff( player.x , x ) < 65536 )
		{
			player.onCollide( this );
			setPhase( 2 );

			GameMidlet.takeDamage( 60 );
			return true;
		}

		return false;
	}

	// Fjerner fjenden og giver 5 point
	public final void showPoints()
	{
		GameMidlet.requestSound( 48 );

		GameMidlet.removeSprite( this );
		GameMidlet.spawnEffect( this );

		int value = 5;
		GameMidlet.addFloatingText( x , y - height , Integer.toString( value ) );
		GameMidlet.addBonus( value );
	}

	// Starter en fjende af den givne type
	public final void spawnType( int variant , int x , int y )
	{
		setPosition( x , y );

		state = 250;

		this.variant = variant;
		setImageId( 13 + variant );
		setSequence( 22 + variant );

		setPosition( x , y );

		hitsLeft = initialHits[ variant ];
		spawnTicks = 0;
		spawnCount = 0;
		spawnCooldown = 120;
		idleTimer = 0;

		startIdle( );
	}

	private boolean tryCatchPlayer()
	{
		// When randomChance(15) succeeds, the attack check is skipped for this tick.
		if( GameMidlet.randomChance( 15 ) )
			return false;

		Player2 player = GameMidlet.player;

		if( player.y == y && player.isVulnerable( ) && GameMidlet.absDiff( player.x , x ) < 65536 )
		{
			player.onCollide( this );

			setPhase( 2 );

			// Damage is 5 × 12 = 60 for variant 0, or 10 × 12 = 120 for variant 1.
			GameMidlet.takeDamage( damageSeconds[ variant ] * 12 );
			return true;
		}

		return false;
	}

	// Opretter højst 3 nedtællinger ad gangen
	private void updateSpawning()
	{
		if( !tryCatchPlayer( ) )
		{
			if( --spawnCooldown <= 0 )
			{
				// At most 3 counters are alive at once. spawnCount drops when a counter's
				// updateTimer finishes.
				if( spawnCount < 3 )
					spawnPile( );

				// The cooldown restarts even when the cap blocks spawning.
				spawnCooldown = 120;
			}

			tickWait( );
		}
	}

	private void spawnPile()
	{
		int period = 5;
		// Every 5th spawn passes 1, which gives a 4-tick counter instead of 3.
		int extra = ++spawnTicks % period == 0 ? 1 : 0;

		Sprite pile = new Sprite( );
		pile.spawnWithOwner( extra , x , y , this );

		GameMidlet.addTrashPile( pile );
		spawnCount++;
	}

	public final void updateBehavior()
	{
		if( phase == 2 )
		{
			advanceFrame( );

			if( ++stateTimer >= GameMidlet.animationLength( GameMidlet.ensureAnimations( sequence ) , animation ) )
			{
				// idleTimer 0 makes tickWait pick a new move right away.
				idleTimer = 0;
				updateSpawning( );
			}
		}
		else if( phase == 3 )
		{
			// Knockback lasts 5 ticks.
			if( ++stateTimer >= 5 )
			{
				idleTimer = 0;
				updateSpawning( );
			}
			else
				moveKnockback( );
		}
		else
		{
			updateSpawning( );
			advanceFrame( );

			moveStep( speeds[ variant ] );
		}
	}

	// Skubbes tilbage indtil den rammer noget
	private void moveKnockback()
	{
		int offsetX = ( knockback < 0 ? -1 : 1 ) * width / 2;	
		int hit = GameMidlet.checkHorizontal( x + offsetX , y , knockback , height );

		int newX = x + knockback + GameMidlet.hitOffset;
		boolean canMove = GameMidlet.isSolid( newX , y );

		if( canMove )
			x = newX;

		if( hit != 0 || !canMove )
			knockback = 0;
	}

	public final void takeBlow( Player2 player )
	{
		GameMidlet.requestSound( 48 );

		hitsLeft--;

		if( hitsLeft == 0 )
		{
			GameMidlet.removeSprite( this );
			GameMidlet.spawnEffect( this );

			int reward = points[ variant ];
			GameMidlet.addFloatingText( x , y - height , Integer.toString( reward ) );
			GameMidlet.addBonus( reward );
			// Time bonus is 20 × 12 = 240 or 40 × 12 = 480.
			GameMidlet.addTime( bonusTimes[ variant ] * 12 );

			GameMidlet.targetRemoved( );
		}
		else
		{
			// Pushed in the direction the player faces.
			knockback = player.flipped ? -16384 : 16384;

			setPhase( 3 );
		}
	}
}

/*
 * Holds one game object's fixed-point position, size and animation, with x at the centre and y at
 * the bottom edge. The state code picks the role: updateFrame sends 252, 250 and 246 to Enemy,
 * animates items at 247, moves popups at 245 and runs effects at 244, and draw uses the effect
 * frame only for 244. The same class also serves as collectable item, popup, short effect and
 * trash-pile counter, each started by its own spawn or start method.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{
	public int x;
	public int y;	
	public int width;
	public int height;

	public int state;
	public int imageId;
	public int sequence;
	public int animation;	

	public int variant;
	public int phase;  
	
	public int frame;	
	public int transform;	
	public boolean flipped;

	/**
	 * Points per item variant 0 to 2. addTime counts ticks at 12 a second, as Enemy's
	 * damageSeconds times 12 shows, so variant 1 adds 30 seconds.
	 */
	public static final int[] scores = { 100, 30, 50 };

	// Opretter en genstand af den givne type
	public final void spawnItem( int variant , int x , int y )
	{
		state = 247;
		this.variant = variant;

		setImageId( 15 );
		setSequence( 24 );

		// Variants 3 and up share animation 3.
		setAnimation( GameMidlet.minInt( 3 , variant ) );

		setPosition( x , y );
	}

	// Samler genstanden op og giver point eller bonus
	public final void collect()
	{
		GameMidlet.requestSound( 47 );

		GameMidlet.removeSprite( this );
		GameMidlet.spawnEffect( this );

		// Variants 3 and 4 unlock sweeping or flying; any variant from 3 up shows tutorial variant
		// minus 3.
		if( variant >= 3 )
		{
			if( variant == 3 )
				GameMidlet.clearLock( GameMidlet.sweepLock );
			else if( variant == 4 )
				GameMidlet.clearLock( GameMidlet.flyLock );

			GameMidlet.showTutorial( variant - 3 );
		}
		else
		{
			GameMidlet.addFloatingText( x , y - height , Integer.toString( scores[ variant ] ) );
			GameMidlet.addBonus( scores[ variant ] );

			if( variant == 1 )
				GameMidlet.addTime( 360 );
		}
	}
	
	// Næste billede i animationen
	public final void advanceFrame()
	{
		int count = GameMidlet.animationLength( GameMidlet.ensureAnimations( sequence ) , animation );
		frame = ( frame + 1 ) % count;
	}

	// Beregner bredde og højde i fixed point ud fra billedet
	public final void updateBounds()
	{
		int sheet = GameMidlet.ensureSpriteSheet( imageId );

		int w = GameMidlet.spriteDimension( sheet , transform );
		int h = GameMidlet.spriteOtherDimension( sheet , transform );

		// One 16.16 unit covers 24 image pixels, e.g. a 48-pixel image gives 131072.
		width = ( w << 16 ) / 24;
		height = ( h << 16 ) / 24;
	}

	// Skærmens X for venstre kant
	public final int getScreenX()
	{
		return GameMidlet.toPixelX( x - width / 2 );
	}

	// Skærmens Y for toppen
	public final int getScreenY()
	{
		return GameMidlet.toPixelY( y - height );
	}

	// Om spriten er inden for skærmen
	public final boolean isOnScreen()
	{
		int left = getScreenX();
		int top = getScreenY();
		int sheet = GameMidlet.ensureSpriteSheet( imageId );

		// A sprite counts as visible while any part may overlap the 240x320 view. The width and
		// height margins keep one partly off the left or top.
		if( left < GameMidlet.cameraX - GameMidlet.spriteWidth( sheet ) ||
				left >= GameMidlet.cameraX + 240 ||
				top < GameMidlet.cameraY - GameMidlet.spriteOtherDimension( sheet , transform ) ||
				top >= GameMidlet.cameraY + 320 )
			return false;

		return true;
	}

	// Starter effekt animationen
	public final void startEffect( int x , int y )
	{
		state = 244;
		setImageId( 19 );
		frame = 0;

		setPosition( x , y );
	}

	// Opdaterer ud fra tilstanden
	public final void updateFrame()
	{
		if( state == 252 )
			((Enemy) this).updateWalking( );
		else if( state == 250 )
			((Enemy) this).updateBehavior( );
		else if( state == 247 )
			advanceFrame( );
		else if( state == 246 )
			((Enemy) this).updateAi( );
		else if( state == 245 )
			updatePopup( );
		else if( state == 244 )
			updateEffect( );
	}

	// Tegner
	public final void draw( Graphics g )
	{
		if( state == 244 )
			drawEffect( g );
		else
		{
			int animations = GameMidlet.ensureAnimations( sequence );
			int sheetFrame = GameMidlet.animationFrame( animations , animation , frame );

			int sheet = GameMidlet.ensureSpriteSheet( imageId );

			GameMidlet.drawSpriteFrameRotated( sheet , g , sheetFrame , getScreenX( ) , getScreenY( ) , transform );
		}
	}

	public final void setPosition( int x , int y )
	{
		this.x = x;
		this.y = y;
	}

	public final void setImageId( int id )
	{
		imageId = id;
		updateBounds( );
	}

	public final void setSequence( int s )
	{
		sequence = s;

		frame = 0;
		animation = 0;
	}

	public final void setAnimation( int a )
	{
		// Only a real change restarts the frame, so calling this every tick with the same row
		// keeps it playing.
		if( animation != a )
		{
			animation = a;
			frame = 0;
		}
	}

	public final void drawEffect( Graphics g )
	{
		int sheet = GameMidlet.ensureSpriteSheet( imageId );
		// Each image shows for two ticks; with removal at frame 6 this plays images 0 to 2.
		GameMidlet.drawSpriteFrame( sheet , g , frame / 2 , getScreenX( ) , getScreenY( ) );
	}

	// Fjerner effekten efter 6 billeder
	public final void updateEffect()
	{
		frame++;

		if( frame >= 6 )
			GameMidlet.removeSprite( this );
	}

	public final void startPopup( int x , int y )
	{
		state = 245;

		setImageId( 17 );
		setSequence( 26 );

		phase = 0;
		setAnimation( phase );

		setPosition( x , y );
	}

	// Bevæger sig og slipper en genstand ud når animationen er færdig
	public final void updatePopup()
	{
		if( phase == 1 )
		{
			x += speed;
			advanceFrame( );

			// frame returns to 0 when the animation wraps, so the item drops once the popup has
			// slid through one full cycle, six speed steps ahead of it.
			if( frame == 0 )
			{
				setAnimation( ++phase );

				Sprite item = new Sprite( );
				item.spawnItem( GameMidlet.randomChance( 80 ) ? 2 : 1 , x + 6 * speed , y );
				GameMidlet.addSprite( item );
			}
		}
	}

	public final void onPlayerHit( Player2 p )
	{
		GameMidlet.requestSound( 48 );

		flipped = p.flipped;

		setAnimation( ++phase );
		// A flipped player sends it left at 10922 per tick; until this hit sets phase 1 the popup
		// stays still.
		speed = flipped ? -10922 : 10922;
		
	}
	
	public int speed;

	public final void setFlipped( boolean f )
	{
		flipped = f;
		transform = f ? 0 : 2;
	}

	// Skaber en lille nedtælling
	public int timer;
	public Enemy owner;

	public final void spawnWithOwner( int extra , int x , int y , Enemy owner )
	{
		state = 253;
		setImageId( 18 );

		// Runs out after 3 or 4 updateTimer calls; the owner's spawnCount counts live piles for
		// the enemy's cap of 3.
		timer = 3 + extra;
		this.owner = owner;

		setPosition( x , y );
	}

	// Tegning
	public final void drawCounter( Graphics g )
	{
		// timer 4 shows frame 3 and timer 1 frame 0.
		GameMidlet.drawSpriteFrame( GameMidlet.ensureSpriteSheet( imageId ) , g , timer - 1 , getScreenX( ) , getScreenY( ) );
	}

	// Tæller ned og giver point
	public final boolean updateTimer()
	{
		GameMidlet.addPoints( 5 );

		if( --timer == 0 )
		{
			if( owner != null )
				owner.spawnCount--;

				GameMidlet.removeTrashPile( this );

				// Only the first pile to run out unlocks extraLock and shows tutorial 6.
				if( !GameMidlet.isUnlocked( GameMidlet.extraLock ) )
				{
					GameMidlet.clearLock( GameMidlet.extraLock );
					GameMidlet.showTutorial( 6 );
				}

				return true;
		}

		return false;
	}
}

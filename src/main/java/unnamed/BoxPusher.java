package unnamed;

import current.RPGMIDlet;

// Actor that carries a linked map object along with it while it moves.
public final class BoxPusher extends CharacterSprite
{
	/**
	 * The partner's layer is read in every try-move branch that tests a side flag. So partner must
	 * be non-null whenever movesUp, movesDown, movesLeft or movesRight is set.
	 */
	MapObject	partner;
	boolean		locked;
	/**
	 * moveCount must exceed this before chaseTarget can start a battle.
	 */
	private int	delayFrames;
	/**
	 * Counts completed tile moves, not pixel steps, since the last reroll.
	 */
	private int	moveCount;
	// Side of the actor on which the partner is kept.
	public boolean movesUp;
	public boolean movesDown;
	public boolean movesLeft;
	public boolean movesRight;


	public BoxPusher( MapData map, String name )
	{
		super( map, name );
		this.locked = false;
		chooseRandomAction();
	}


	/**
	 * Snaps the partner's tile next to the actor. The side comes from the first set flag in the
	 * order up, down, left, right. With no flag set, the partner's tile is left as is.
	 */
	private void syncPartner()
	{
		if ( this.movesUp )
		{
			this.partner.layer.tileX = this.tileX;
			this.partner.layer.tileY = (byte) ( this.tileY - 1 );
			return;
		}

		if ( this.movesDown )
		{
			this.partner.layer.tileX = this.tileX;
			this.partner.layer.tileY = (byte) ( this.tileY + 1 );
			return;
		}

		if ( this.movesLeft )
		{
			this.partner.layer.tileX = (byte) ( this.tileX - 1 );
			this.partner.layer.tileY = this.tileY;
			return;
		}

		if ( this.movesRight )
		{
			this.partner.layer.tileX = (byte) ( this.tileX + 1 );
			this.partner.layer.tileY = this.tileY;
		}
	}


	@Override
	public final boolean moveUp()
	{
		boolean handled = false;
		setFaceUp();

		if ( this.movingUp || tryMoveUp( this.fastMove ) )
		{
			move( 0, -Math.min( this.stepSize, this.stepsLeft ) );
			if ( this.partner != null )
			{
				this.partner.layer.move( 0, -Math.min( this.stepSize, this.stepsLeft ) );
			}

			// This is checked before the decrement. With stepsLeft starting at 24 and stepSize 4,
			// frames advance at 24, 16 and 8, three per tile. With stepSize 5 (24, 19, 14...),
			// only the first step animates.
			if ( ( this.stepsLeft % 8 ) == 0 && this.animateWalk )
			{
				nextAnimationFrame();
			}

			this.stepsLeft -= this.stepSize;
			if ( this.stepsLeft <= 0 )
			{
				// The tile coordinate is committed only here. Mid-walk, tileY still names the old
				// cell while the pixel position lies between cells.
				++this.moveCount;
				// Resets the cell being left. This must run before tileY is overwritten.
				this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				this.tileY = this.nextTileY;
				if ( this.partner != null )
				{
					// Re-derives the partner's tile from the actor's, so the two agree whatever
					// pixel steps were taken. A pulled partner lands on the cell reset above, so it
					// is claimed again.
					syncPartner();
					this.partner.layer.markOccupied( this.partner.layer.tileX, this.partner.layer.tileY );
				}

				if ( this.lockedPose )
				{
					this.lockedPose = false;
					this.animationLocked = false;
				}

				this.movingUp = false;
			}

			// The camera is clamped on every pixel step, not only at tile boundaries.
			GameScreen.instance.clampCameraY();
			handled = true;
		}

		return handled;
	}


	/**
	 * Decides whether a one-tile move up may start, and reserves cells for it. stepSize is
	 * reloaded from speed and nextTileY is set even when the move is refused. The cells needed
	 * depend on the partner's side. Ahead of the actor, it needs the cell two rows up. Behind, it
	 * needs only the actor's target. Beside, it needs both target cells. forceMove skips the
	 * actor's own check, and the partner's fastMove skips the check for the partner's cell.
	 */
	@Override
	public final boolean tryMoveUp( boolean forceMove )
	{
		boolean movedUp = true;
		this.stepSize = this.speed;
		this.nextTileY = (byte) ( this.tileY - 1 );
		if ( this.movesUp )
		{
			// The partner already sits on nextTileY, so the cell to reserve is two rows above the
			// actor. For example, an actor at row 5 needs row 3, and that row must be at least 0.
			int aheadY = this.nextTileY - 1;
			if ( aheadY >= 0 && ( this.partner.layer.fastMove || isFree( this.tileX, aheadY ) ) )
			{
				markOccupied( (int) this.tileX, aheadY );
				if ( !forceMove )
				{
					this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				}

				this.movingUp = true;
				// 24 is the pixel length of one tile move. moveUp subtracts stepSize from it on
				// each call.
				this.stepsLeft = 24;
			}
			else
			{
				movedUp = false;
			}
		}
		else if ( this.movesDown )
		{
			// The partner is below, so the row it leaves is tileY + 1. That row is reset unless
			// the partner moves with fastMove.
			int trailY = this.tileY + 1;
			if ( this.nextTileY >= 0 && ( forceMove || isFree( this.tileX, this.nextTileY ) ) )
			{
				markOccupied( (int) this.tileX, (int) this.nextTileY );
				if ( !this.partner.layer.fastMove )
				{
					this.world.occupancy[ trailY ][ (int) this.tileX ] = 0;
				}

				this.movingUp = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedUp = false;
			}
		}
		else if ( this.movesLeft )
		{
			int retreatX = this.tileX - 1;
			// Both cells of the next row must pass: the actor's and the partner's to its left.
			// forceMove and the partner's fastMove each skip one check independently.
			if ( this.nextTileY >= 0 && ( forceMove || isFree( this.tileX, this.nextTileY ) ) && ( this.partner.layer.fastMove || isFree( retreatX, this.nextTileY ) ) )
			{
				markOccupied( (int) this.tileX, (int) this.nextTileY );
				markOccupied( retreatX, this.nextTileY );
				if ( !forceMove )
				{
					this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				}

				if ( !this.partner.layer.fastMove )
				{
					this.world.occupancy[ (int) this.tileY ][ retreatX ] = 0;
				}

				this.movingUp = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedUp = false;
			}
		}
		else if ( this.movesRight )
		{
			int advanceX = this.tileX + 1;
			if ( this.nextTileY >= 0 && ( forceMove || isFree( this.tileX, this.nextTileY ) ) && ( this.partner.layer.fastMove || isFree( advanceX, this.nextTileY ) ) )
			{
				markOccupied( (int) this.tileX, (int) this.nextTileY );
				markOccupied( advanceX, this.nextTileY );
				if ( !forceMove )
				{
					this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				}

				if ( !this.partner.layer.fastMove )
				{
					this.world.occupancy[ (int) this.tileY ][ advanceX ] = 0;
				}

				this.movingUp = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedUp = false;
			}
		}
		else if ( this.nextTileY >= 0 && ( forceMove || isFree( this.tileX, this.nextTileY ) ) )
		{
			if ( !forceMove )
			{
				markOccupied( (int) this.tileX, (int) this.nextTileY );
			}

			this.movingUp = true;
			this.stepsLeft = 24;
		}
		else
		{
			movedUp = false;
		}

		return movedUp;
	}


	@Override
	public final boolean moveDown()
	{
		boolean handled = false;
		setFaceDown();

		if ( this.movingDown || tryMoveDown( this.fastMove ) )
		{
			move( 0, Math.min( this.stepSize, this.stepsLeft ) );
			if ( this.partner != null )
			{
				this.partner.layer.move( 0, Math.min( this.stepSize, this.stepsLeft ) );
			}

			if ( ( this.stepsLeft % 8 ) == 0 && this.animateWalk )
			{
				nextAnimationFrame();
			}

			this.stepsLeft -= this.stepSize;
			if ( this.stepsLeft <= 0 )
			{
				++this.moveCount;
				this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				this.tileY = this.nextTileY;
				if ( this.partner != null )
				{
					syncPartner();
					this.partner.layer.markOccupied( this.partner.layer.tileX, this.partner.layer.tileY );
				}

				if ( this.lockedPose )
				{
					this.lockedPose = false;
					this.animationLocked = false;
				}

				this.movingDown = false;
			}

			GameScreen.instance.clampCameraY();
			handled = true;
		}

		return handled;
	}


	/**
	 * Mirror of tryMoveUp going down. The bound is world.mapRows instead of 0.
	 */
	@Override
	public final boolean tryMoveDown( boolean forceMove )
	{
		boolean movedDown = true;
		this.stepSize = this.speed;
		this.nextTileY = (byte) ( this.tileY + 1 );
		if ( this.movesUp )
		{
			int trailY = this.tileY - 1;
			if ( this.nextTileY < this.world.mapRows && ( forceMove || isFree( this.tileX, this.nextTileY ) ) )
			{
				markOccupied( (int) this.tileX, (int) this.nextTileY );
				if ( !this.partner.layer.fastMove )
				{
					this.world.occupancy[ trailY ][ (int) this.tileX ] = 0;
				}

				this.movingDown = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedDown = false;
			}
		}
		else if ( this.movesDown )
		{
			// The partner is below on nextTileY, so the cell two rows down is reserved and must be
			// below mapRows.
			int aheadY = this.nextTileY + 1;
			if ( aheadY < this.world.mapRows && ( this.partner.layer.fastMove || isFree( this.tileX, aheadY ) ) )
			{
				markOccupied( (int) this.tileX, (int) aheadY );
				if ( !forceMove )
				{
					this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				}

				this.movingDown = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedDown = false;
			}
		}
		else if ( this.movesLeft )
		{
			if ( this.nextTileY < this.world.mapRows )
			{
				int retreatX = this.tileX - 1;
				if ( ( forceMove || isFree( this.tileX, this.nextTileY ) ) && ( this.partner.layer.fastMove || isFree( retreatX, this.nextTileY ) ) )
				{
					markOccupied( (int) this.tileX, (int) this.nextTileY );
					markOccupied( retreatX, this.nextTileY );
					if ( !forceMove )
					{
						this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
					}

					if ( !this.partner.layer.fastMove )
					{
						this.world.occupancy[ (int) this.tileY ][ retreatX ] = 0;
					}

					this.movingDown = true;
					this.stepsLeft = 24;
				}
				else
				{
					movedDown = false;
				}
			}
			else
			{
				movedDown = false;
			}
		}
		else if ( this.movesRight )
		{
			if ( this.nextTileY < this.world.mapRows )
			{
				int advanceX = this.tileX + 1;
				if ( ( forceMove || isFree( this.tileX, this.nextTileY ) ) && ( this.partner.layer.fastMove || isFree( advanceX, this.nextTileY ) ) )
				{
					markOccupied( (int) this.tileX, (int) this.nextTileY );
					markOccupied( advanceX, this.nextTileY );
					if ( !forceMove )
					{
						this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
					}

					if ( !this.partner.layer.fastMove )
					{
						this.world.occupancy[ (int) this.tileY ][ advanceX ] = 0;
					}

					this.movingDown = true;
					this.stepsLeft = 24;
				}
				else
				{
					movedDown = false;
				}
			}
			else
			{
				movedDown = false;
			}
		}
		else if ( this.nextTileY < this.world.mapRows && ( forceMove || isFree( this.tileX, this.nextTileY ) ) )
		{
			if ( !forceMove )
			{
				markOccupied( (int) this.tileX, (int) this.nextTileY );
			}

			this.movingDown = true;
			this.stepsLeft = 24;
		}
		else
		{
			movedDown = false;
		}

		return movedDown;
	}


	@Override
	public final boolean moveLeft()
	{
		boolean handled = false;
		setFaceLeft();

		if ( this.movingLeft || tryMoveLeft( this.fastMove ) )
		{
			move( -Math.min( this.stepSize, this.stepsLeft ), 0 );
			if ( this.partner != null )
			{
				this.partner.layer.move( -Math.min( this.stepSize, this.stepsLeft ), 0 );
			}

			if ( ( this.stepsLeft % 8 ) == 0 && this.animateWalk )
			{
				nextAnimationFrame();
			}

			this.stepsLeft -= this.stepSize;
			if ( this.stepsLeft <= 0 )
			{
				++this.moveCount;
				this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				this.tileX = this.nextTileX;
				if ( this.partner != null )
				{
					syncPartner();
					this.partner.layer.markOccupied( this.partner.layer.tileX, this.partner.layer.tileY );
				}

				if ( this.lockedPose )
				{
					this.lockedPose = false;
					this.animationLocked = false;
				}

				this.movingLeft = false;
			}

			GameScreen.instance.clampCameraX();
			handled = true;
		}

		return handled;
	}


	/**
	 * Mirror of tryMoveUp for a move left. A partner above or below also needs its cell in the
	 * target column. A partner on the left needs the cell two columns left. A partner on the right
	 * only frees its trailing cell.
	 */
	@Override
	public final boolean tryMoveLeft( boolean forceMove )
	{
		boolean movedLeft = true;
		this.stepSize = this.speed;
		this.nextTileX = (byte) ( this.tileX - 1 );
		if ( this.movesUp )
		{
			if ( this.nextTileX >= 0 )
			{
				int trailY = this.tileY - 1;
				if ( ( forceMove || isFree( this.nextTileX, this.tileY ) ) && ( this.partner.layer.fastMove || isFree( this.nextTileX, trailY ) ) )
				{
					markOccupied( (int) this.nextTileX, (int) this.tileY );
					markOccupied( this.nextTileX, trailY );
					if ( !forceMove )
					{
						this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
					}

					if ( !this.partner.layer.fastMove )
					{
						this.world.occupancy[ trailY ][ (int) this.tileX ] = 0;
					}

					this.movingLeft = true;
					this.stepsLeft = 24;
				}
				else
				{
					movedLeft = false;
				}
			}
			else
			{
				movedLeft = false;
			}
		}
		else if ( this.movesDown )
		{
			int trailY = this.tileY + 1;
			if ( this.nextTileX >= 0 && ( forceMove || isFree( this.nextTileX, this.tileY ) ) && ( this.partner.layer.fastMove || isFree( this.nextTileX, trailY ) ) )
			{
				markOccupied( (int) this.nextTileX, (int) this.tileY );
				markOccupied( this.nextTileX, trailY );
				if ( !forceMove )
				{
					this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				}

				if ( !this.partner.layer.fastMove )
				{
					this.world.occupancy[ trailY ][ (int) this.tileX ] = 0;
				}

				this.movingLeft = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedLeft = false;
			}
		}
		else if ( this.movesLeft )
		{
			// An actor at column 2 needs column 0. At column 1, aheadX is -1 and the move is
			// refused.
			int aheadX = this.nextTileX - 1;
			if ( aheadX >= 0 && ( this.partner.layer.fastMove || isFree( aheadX, this.tileY ) ) )
			{
				markOccupied( aheadX, (int) this.tileY );
				if ( !forceMove )
				{
					this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				}

				this.movingLeft = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedLeft = false;
			}
		}
		else if ( this.movesRight )
		{
			if ( this.nextTileX >= 0 )
			{
				int trailX = this.tileX + 1;
				if ( forceMove || isFree( this.nextTileX, this.tileY ) )
				{
					markOccupied( (int) this.nextTileX, (int) this.tileY );
					if ( !this.partner.layer.fastMove )
					{
						this.world.occupancy[ (int) this.tileY ][ trailX ] = 0;
					}

					this.movingLeft = true;
					this.stepsLeft = 24;
				}
				else
				{
					movedLeft = false;
				}
			}
			else
			{
				movedLeft = false;
			}
		}
		else if ( this.nextTileX >= 0 && ( forceMove || isFree( this.nextTileX, this.tileY ) ) )
		{
			if ( !forceMove )
			{
				markOccupied( (int) this.nextTileX, (int) this.tileY );
			}

			this.movingLeft = true;
			this.stepsLeft = 24;
		}
		else
		{
			movedLeft = false;
		}

		return movedLeft;
	}


	@Override
	public final boolean moveRight()
	{
		boolean handled = false;
		setFaceRight();

		if ( this.movingRight || tryMoveRight( this.fastMove ) )
		{
			move( Math.min( this.stepSize, this.stepsLeft ), 0 );
			if ( this.partner != null )
			{
				this.partner.layer.move( Math.min( this.stepSize, this.stepsLeft ), 0 );
			}

			if ( ( this.stepsLeft % 8 ) == 0 && this.animateWalk )
			{
				nextAnimationFrame();
			}

			this.stepsLeft -= this.stepSize;
			if ( this.stepsLeft <= 0 )
			{
				++this.moveCount;
				this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				this.tileX = this.nextTileX;
				if ( this.partner != null )
				{
					syncPartner();
					this.partner.layer.markOccupied( this.partner.layer.tileX, this.partner.layer.tileY );
				}

				if ( this.lockedPose )
				{
					this.lockedPose = false;
					this.animationLocked = false;
				}

				this.movingRight = false;
			}

			GameScreen.instance.clampCameraX();
			handled = true;
		}

		return handled;
	}


	/**
	 * Mirror of tryMoveLeft going right, bounded by world.mapColumns.
	 */
	@Override
	public final boolean tryMoveRight( boolean forceMove )
	{
		boolean movedRight = true;
		this.stepSize = this.speed;
		this.nextTileX = (byte) ( this.tileX + 1 );
		if ( this.movesUp )
		{
			if ( this.nextTileX < this.world.mapColumns )
			{
				int trailY = this.tileY - 1;
				if ( ( forceMove || isFree( this.nextTileX, this.tileY ) ) && ( this.partner.layer.fastMove || isFree( this.nextTileX, trailY ) ) )
				{
					markOccupied( (int) this.nextTileX, (int) this.tileY );
					markOccupied( this.nextTileX, trailY );
					if ( !forceMove )
					{
						this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
					}

					if ( !this.partner.layer.fastMove )
					{
						this.world.occupancy[ trailY ][ (int) this.tileX ] = 0;
					}

					this.movingRight = true;
					this.stepsLeft = 24;
				}
				else
				{
					movedRight = false;
				}
			}
			else
			{
				movedRight = false;
			}
		}
		else if ( this.movesDown )
		{
			if ( this.nextTileX < this.world.mapColumns )
			{
				int trailY = this.tileY + 1;
				if ( ( forceMove || isFree( this.nextTileX, this.tileY ) ) && ( this.partner.layer.fastMove || isFree( this.nextTileX, trailY ) ) )
				{
					markOccupied( (int) this.nextTileX, (int) this.tileY );
					markOccupied( this.nextTileX, trailY );
					if ( !forceMove )
					{
						this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
					}

					if ( !this.partner.layer.fastMove )
					{
						this.world.occupancy[ trailY ][ (int) this.tileX ] = 0;
					}

					this.movingRight = true;
					this.stepsLeft = 24;
				}
				else
				{
					movedRight = false;
				}
			}
			else
			{
				movedRight = false;
			}
		}
		else if ( this.movesLeft )
		{
			int trailX = this.tileX - 1;
			if ( this.nextTileX < this.world.mapColumns && ( forceMove || isFree( this.nextTileX, this.tileY ) ) )
			{
				markOccupied( (int) this.nextTileX, (int) this.tileY );
				if ( !this.partner.layer.fastMove )
				{
					this.world.occupancy[ (int) this.tileY ][ trailX ] = 0;
				}

				this.movingRight = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedRight = false;
			}
		}
		else if ( this.movesRight )
		{
			int aheadX = this.nextTileX + 1;
			if ( aheadX < this.world.mapColumns && ( this.partner.layer.fastMove || isFree( aheadX, this.tileY ) ) )
			{
				markOccupied( aheadX, (int) this.tileY );
				if ( !forceMove )
				{
					this.world.occupancy[ (int) this.tileY ][ (int) this.tileX ] = 0;
				}

				this.movingRight = true;
				this.stepsLeft = 24;
			}
			else
			{
				movedRight = false;
			}
		}
		else if ( this.nextTileX < this.world.mapColumns && ( forceMove || isFree( this.nextTileX, this.tileY ) ) )
		{
			if ( !forceMove )
			{
				markOccupied( (int) this.nextTileX, (int) this.tileY );
			}

			this.movingRight = true;
			this.stepsLeft = 24;
		}
		else
		{
			movedRight = false;
		}

		return movedRight;
	}


	/**
	 * Resets the counter and rerolls the threshold as encounterBase plus a spread smaller than
	 * encounterSpread. Java's % keeps the sign of the random value, so encounterBase 10 with
	 * encounterSpread 5 gives 6 to 14. encounterSpread 0 is handled separately because % 0 throws
	 * ArithmeticException.
	 */
	final void chooseRandomAction()
	{
		this.moveCount = 0;
		if ( this.world.encounterSpread != 0 )
		{
			this.delayFrames = this.world.encounterBase + ( random.nextInt() % this.world.encounterSpread );
		}
		else
		{
			this.delayFrames = this.world.encounterBase;
		}
	}


	// Starts a battle once enough steps have been taken on a map that allows one.
	public final void chaseTarget()
	{
		BattleScreen battle;
		boolean victory;
		label66:
		{
			int i;
			label60:
			{
				// Each guard exits without a battle. A battle needs GameData.soundEnabled, no tile
				// move in progress, a non-empty troopIds, and one troopFlags entry that is -1 or
				// names a set flag.
				if ( !GameData.soundEnabled )
				{
					break label66;
				}
				if ( this.stepsLeft > 0 )
				{
					break label66;
				}
				if ( this.world.troopIds != null )
				{
					if ( this.world.troopIds.length <= 0 )
					{
						break label66;
					}
					else
					{
						// The loop runs over troopFlags, which must be non-null when troopIds is
						// non-empty. An entry of -1 admits without a flag; any other value indexes
						// config.flags.
						for ( i = 0; i < this.world.troopFlags.length; ++i )
						{
							if ( this.world.troopFlags[ i ] == -1 )
							{
								break label60;
							}

							if ( GameScreen.instance.config.flags[ this.world.troopFlags[ i ] ] )
							{
								break label60;
							}
						}
					}

					break label66;
				}
				else
				{
					break label66;
				}
			}
			// The test is strictly greater: with delayFrames 6, the battle comes on the seventh
			// completed move.
			if ( this.moveCount > this.delayFrames )
			{
				// Rerolled before the battle, so counting for the next one restarts from zero
				// whatever the outcome.
				this.chooseRandomAction();
				MapData.pauseMusic();
				battle = new BattleScreen( GameScreen.instance.canvas, GameScreen.instance.graphics, this.world.troopIds, this.world.troopWeights, this.world.troopFlags );
				battle.run();
				// run() has returned by now, and battleWon is taken as the win flag. False leads
				// to game over.
				victory = battle.battleWon;
				// Drops the static reference before System.gc() so the battle can be reclaimed.
				BattleScreen.instance = null;
				System.gc();
				if ( !victory )
				{
					GameScreen.instance.showGameOver();
				}
				else
				{
					MapData.playSound( "/sound/", MapData.musicFile, -1 );
				}
				// Both caches are emptied after every battle, win or lose.
				RPGMIDlet.instance.inventory.loadedItems.clear();
				RPGMIDlet.instance.inventory.loadedEquips.clear();
			}
		}
	}
}

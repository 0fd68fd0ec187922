public class Monster extends Actor{
	  public byte state = 0;
	  public int type = 5;          // monster type
	  public int height = 4;
	  public int speed = 3;
	  public int shotKind = 0;         // kind of its aimed shots
	  public int routeStep = 0;        // leg of its route
	  public int score = 0;          // score value
	  public int timer = 0;          // timer
	  public int explosionTime = 0;   // updates left of the explosion
	  public int exploding = 0;        // 1 while the explosion shows
	  public boolean wasHit = false;       // hit without being killed
	  public int altSprite = 0; 
	  public int count=1;
	  public int movePattern = 0;   // route set by the wave group

	  /**
	   * Resets every field to its default and then applies the type. count is not reset here. Type
	   * 9 sets shotKind to 2 and type 21 sets routeStep to 1.
	   */
	  public void initType(int typ)
	  {
		state = 1;
	    type = 5;
	    height = 4;
	    speed = 3;
	    shotKind = 0;
	    routeStep = 0;
	    score = 0;
	    timer = 0;
	    explosionTime = 0;
	    exploding = 0;
	    wasHit = false;
	    altSprite = 0;
	    type = typ;

	    if (type == 9)
	    {
	      shotKind = 2;
	    }

	    if (type == 21)
	    {
	      routeStep = 1;
	    }

	    // Score tiers: types 5 to 15 give 10, types 2 to 4 give 100 and type 1 gives 1000. Every
	    // other type, including 0 and 16 and above, gives 0.
	    if ((type > 4) && (type < 16))
	    {
	      score = 10;          		// monster points awarded
	    }
	    else if ((type == 2) || (type == 3) || (type == 4))
	    {
	      score = 100;         		// monster points awarded
	    }
	    else if (type == 1)
	    {
	      score = 1000;        		// monster points awarded
	    }
	  }

	  /**
	   * Starts the explosion. Types 0 to 4, 16 and 17 explode for 8 updates and types 5 to 13 for
	   * 5; any other type keeps its previous explosionTime.
	   */
	  public void destroy()
	  {
		  exploding = 1;
		    	
		    switch(type)
		    {
		      case 0:
		    	explosionTime = 8;
		        break;
		        
		      case 1:
		    	explosionTime = 8;
		        break;
		        
		      case 2:
		    	explosionTime = 8;
		        break;
		        
		      case 3:
		      case 16:
		      case 17:
		    	explosionTime = 8;
		        break;
		        
		      case 4:
		    	explosionTime = 8;
		        break;
		                
		      case 5:
		    	explosionTime = 5;
		        break;
		        
		      case 6:
		    	explosionTime = 5;
		        break;
		        
		      case 7:
		    	explosionTime = 5;
		        break;
		            
		      case 8:
		    	explosionTime = 5;
		        break;
		        
		      case 9:
		    	explosionTime = 5;
		        break;
		        
		      case 10:
		    	explosionTime = 5;
		        break;
		        
		      case 11:
		    	explosionTime = 5;
		        break;
		                
		      case 12:
		    	explosionTime = 5;
		        break;
		        
		      case 13:
		    	explosionTime = 5;
		        break;
		                    
		      } 
	  }

}

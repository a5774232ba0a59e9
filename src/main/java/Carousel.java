/*
 * Animates a vertical menu of text labels on an MIDP canvas. Each item keeps a current and a
 * target position and scale. paint eases current toward target every frame and draws the boxes and
 * labels, while onKey moves the selection or picks an item. Construction slides the items in from
 * the right, and choosing an item sends them back out to the right, after which paint sets
 * finished. Callers are expected to call paint every frame and read chosenIndex once finished is
 * set.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Carousel
{	
	private int      count;
	private int      spacing = 0;
	private int      selected = 0;
	private int      lineHeight = 0;
	private int      maxTextWidth = 0;
	private int      itemX = 15;              // Left edge of item
	private int      selectedX = 30;          // left edge of selected item
	private int      screenWidth = 0;
	private int      screenHeight = 0;
	public int      chosenIndex = -1;
	
	private boolean   scrollingIn = false;
	private boolean   firstFrame = true;
	public boolean finished = false;   // set once the items have scrolled off screen
	
	private float   angle = 0.0f;
	
	/**
	 * Rows 0, 1 and 2 hold x, y and scale for each item; target has the same shape and is what
	 * current is eased toward.
	 */
	private float[][] current;
	private float[][] target;
	private String[] labels;
	private int startSelected = 0;
	
	public  Carousel ( String[] labels, int pCount, int startSelected, int screenWidth, int screenHeight )
	{
		super();
		
		selected = startSelected;
		this.startSelected = startSelected;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		count = pCount;
		current = new float[3][count];
		target = new float[3][count];
		
		this.labels = labels;
		// Vertical step between items: a 320-pixel screen with 4 items gives 960/8 = 120; count
		// must be above zero or this divides by zero.
		spacing = (screenHeight*3)/(count*2);
		
		layout(false);
	}
	
	
	public  final void dispose ()
	{
		current = null;
		target = null;
		labels = null;
	}
	
	
	private void layout ( boolean scrollingOut )
	{
		Font font = Font.getDefaultFont();
		
		lineHeight = font.getHeight();
		
		for ( int i = 0; i < count; ++i )
		{
			int  lineWidth = font.stringWidth(labels[i]);
			
			if (lineWidth > maxTextWidth)
				maxTextWidth = lineWidth;
			
			if ( scrollingOut == false )
			{
				// Items start off screen to the right, staggered so item 0 is farthest out: with
				// spacing 120 and 4 items it begins 480 past the edge and item 3 only 120.
				current[0][i] = screenWidth+(count-i)*spacing;
				current[1][i] = i*screenHeight/count;
				current[2][i] = 0;     
				layoutTargets();
			}
			else
			{
				// After a choice, the targets move off screen. paint sets finished once the last
				// item has passed the right edge.
				target[0][i] = screenWidth+(count-i)*spacing;
				target[1][i] = i*screenHeight/count;
				target[2][i] = 0;   
				scrollingIn = true;
			}
		}
	}
	
	
	private void layoutTargets()
	{
		// Selected item's y: the block of count items spaced 0.4*spacing apart is centred, then
		// shifted down by selected plus startSelected steps. With height 320, 4 items, spacing 120
		// and both indices 1 this gives (320-144)/2 + 2*48 = 184, less half a line.
		float  centrey = (screenHeight-(count-1)*spacing*0.4f) / 2.0f + (selected+this.startSelected)*spacing*0.4f - lineHeight/2.0F;
                
		target[0][selected] = selectedX;
		target[1][selected] = centrey;
		target[2][selected] = 1;
		
		for ( int i = 0; i < selected; ++i )
		{
			target[0][i] = itemX;
			// Neighbours fan out by 8*sqrt(distance*spacing) and shrink as 1/distance; with
			// spacing 120 the next item sits about 88 pixels away at half scale.
			target[1][i] = centrey - (float)Math.sqrt((selected-i)*spacing) * 8;
			target[2][i] = 1.0f / (selected-i);
		}
		
		for ( int i = selected+1; i < count; ++i )
		{
			target[0][i] = itemX;
			target[1][i] = centrey + (float)Math.sqrt((i-selected)*spacing) * 8;
			target[2][i] = 1.0f / (i-selected);
		}
	}

	public  final void paint ( Graphics g, float timeStep, int screenWidth, int screenHeight )
	{
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
		if ( firstFrame == false )
		{
			for( int i = 0; i < count; ++i )
			{
				//lerping towards the target
				current[0][i] += (target[0][i]-current[0][i]) * timeStep * 1.36f;
				current[1][i] += (target[1][i]-current[1][i]) * timeStep * 1.36f;
				current[2][i] += (target[2][i]-current[2][i]) * timeStep * 1.36f;
                               System.out.println("a");
				float  hw = (maxTextWidth*current[2][i]);
				// The box grows with scale: hw widens it and hh adds height as 1.5*sqrt(hw).
				float  hh = ((float)Math.sqrt(hw) * 1.50f);
				
				if (i==selected)
				{
					// Padding pulses as PI plus 5*sin(angle); angle advances with time and is
					// wrapped past 2*PI so it stays small.
					float  pad = (float)(Math.PI + 5*Math.sin(angle));
					angle += timeStep * 4.54f;
					if (angle > 2*Math.PI)  angle -= 2*Math.PI;
					g.setColor(0xFFFFFF);
					g.fillRoundRect((int)(current[0][i]-pad/2) + 2, (int)(current[1][i]-hh/2-pad/2) + 2, 
				                              (int)(maxTextWidth+hw+pad) - 3, (int)(lineHeight+hh+pad) - 3, 12, 12);
					g.drawRoundRect((int)(current[0][i]-pad/2), (int)(current[1][i]-hh/2-pad/2),
				                              (int)(maxTextWidth+hw+pad), (int)(lineHeight+hh+pad), 14, 14);

					g.setColor(0x000000);
				}
				else
				{
					// Grey lightens with scale: scale 0.5 adds 0x111111*5 to give 0xAAAAAA, and
					// scale 1 gives 0xFFFFFF.
					g.setColor(0x555555 + (0x111111*(int)(current[2][i]*10)));
					
					g.drawRoundRect((int)(current[0][i]), (int)(current[1][i]-hh/2), 
				                              (int)(maxTextWidth+hw), (int)(lineHeight+hh), 14, 14);
				}
				
				g.drawString(labels[i], (int)(current[0][i]+(maxTextWidth+hw)/2), (int)(current[1][i]), Graphics.TOP | Graphics.HCENTER );
			}
		}
		else
			firstFrame = false;
		
		// The last item has the shortest run off screen, so once it passes the right edge every
		// item has.
		if ( scrollingIn && current[0][count-1] > this.screenWidth )
		{
			finished = true;
			scrollingIn = false;
		}
	}
	
	
	public  final void onKey ( int keyCode )
	{
		// After any key, the initial selection no longer shifts the centre line.
		startSelected = 0;
		// 2 = next item, 1 = previous item, 3 = choose
		if ( keyCode == 2 )
		{ 
			selected++;
			// Selection wraps around in both directions.
			if ( selected >= count )
				selected = 0;
			layoutTargets();
		}
		else
		if ( keyCode == 1 )
		{ 
			selected--;
			if ( selected < 0 )
				selected = count-1;
			layoutTargets();
		}
		else
		if (  keyCode == 3 )
		{ 
			chosenIndex = selected;
			layout(true);
		}
	}
	


}

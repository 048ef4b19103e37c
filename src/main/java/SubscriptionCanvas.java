/*
 * Shows a splash while a worker thread checks a subscription over HTTP, then either hands control
 * back to the game or shows a renewal message until the user exits. start2 must run after
 * fontPath, imagePath and validationUrl are set; it loads the font and splash and starts run on
 * the worker. run and paint share the static state: 1 while validating, 2 when invalid, 3 when
 * launching. run repaints after each pass, and keyPressed only acts in state 2.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubscriptionCanvas extends Canvas implements Runnable
{
    private static Thread worker;

    private boolean running = false;

    public int screenWidth;
    public int screenHeight;
	
	public boolean autoRotate = false;
    public boolean swapped = false;

    private static BitmapFont font = null;

    public String fontPath;
	
	public static String imagePath = null;

    private static Image splash = null;

    /**
     * Written by the worker thread and read by paint and keyPressed on the UI thread.
     */
    private static int state = 1;

    static int backKeyCode = -7;

    public static String validationUrl;

    /**
     * Stays false if the request throws, so a network error leads to state 2.
     */
    private static boolean validated = false;

    public final void start2()
    {
        font = new BitmapFont("/" + fontPath);

		try
		{
			splash = Image.createImage("/" + imagePath);
		}
		catch (Exception e)
		{
			splash = null;
		}

        try
        {
            // Gives the canvas half a second before the worker begins the request.
            Thread.sleep(500);
        }
        catch (Exception e)
        {
        }

        running = true;
        worker = new Thread(this);
        worker.start();
    }

    public final void run()
    {
        while (running)
        {
            switch (state)
            {
                case 1:
                    try
                    {
                        String urlStr = validationUrl;
                        String request;
                        StringBuffer params = new StringBuffer();
                        int qmIdx;

                        // Anything after '?' is moved into the POST body and the URL is cut there,
                        // so parameters go form-encoded instead of in the query.
                        if ((qmIdx = urlStr.indexOf('?')) > -1)
                        {
                            params.append(urlStr.substring(qmIdx + 1));
                            urlStr = urlStr.substring(0, qmIdx);
                        }

                        HttpConnection c = (HttpConnection) Connector.open(urlStr);

                        c.setRequestMethod(HttpConnection.POST);
                        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        c.setRequestProperty("Connection", "close");

                        DataOutputStream dos = new DataOutputStream(c.openOutputStream());

                        request = params.toString();

                        dos.write(request.getBytes());

                        boolean valid = false;

                        if (c.getResponseCode() == HttpConnection.HTTP_OK)
                        {
                            StringBuffer ids = new StringBuffer();

							DataInputStream dis = new DataInputStream(c.openInputStream());

                            long size;
                            int ch;

                            // Reads only when the server reports a length; if the stream ends
                            // early, the inner loop reads on until end of stream.
                            if ((size = c.getLength()) != -1)
                            {
                                for (int k = 0; k < size; ++k)
                                {
                                    if ((ch = dis.read()) != -1)
                                    {
                                        ids.append((char) ch);
                                    }
                                    else
                                    {
                                        while ((ch = dis.read()) != -1)
                                        {
                                            ids.append((char) ch);
                                        }
                                    }
                                }
                            }

                            dis.close();

                            // The response counts as valid unless it is exactly "X" or contains
                            // "ERR".
                            valid = !ids.toString().equals("X") && (ids.toString() != "X") && ids.toString().indexOf("ERR") < 0;
                        }

                        // Any response other than 200 reaches here with valid still false.
                        validated = valid;
                    }
                    catch (Exception e)
                    {
                    }

                    if (validated)
                    {
                        state = 3;
                    }
                    else
                    {
                        state = 2;
                    }

                    break;

                // State 2 only loops and repaints until keyPressed ends the MIDlet.
                case 2:
                    break;

                case 3:
                    // Resumes the game and stops the loop, then drops the font and splash.
                    mrcMIDlet.instance.resumeGame();
                    running = false;

                    font = null;
                    splash = null;

                    break;
            }

            repaint();
        }
    }

    public final void paint(Graphics g)
    {
        // With autoRotate on, the stored dimensions are swapped whenever the canvas orientation no
        // longer matches swapped, so landscape sets swapped and portrait clears it.
        if (autoRotate)
        {
            if (getWidth() > this.getHeight())
            {
                if (swapped == false)
                {
                    swapDimensions();
                }
            }
            else if (swapped == true)
            {
                swapDimensions();
            }
        }

        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

		if (splash != null)
		{
			g.drawImage(splash, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

        switch (state)
        {
            case 1:
                if (font != null)
                {
                    font.drawClipped(g, "validating subscription", this.screenWidth / 2, this.screenHeight / 2, this.screenWidth - 10, 3, false);
                }

                break;

            case 2:
                // Screens 146 pixels high or less put the two lines at one and four font heights;
                // taller ones use two font heights and the vertical centre.
                if (this.screenHeight <= 146)
                {
                    font.drawClipped(g, "invalid subscription", this.screenWidth / 2, font.getHeight(), this.screenWidth - 10, 3, false);
                    font.drawClipped(g, "please go to your account to renew subscription", this.screenWidth / 2, font.getHeight() << 2, this.screenWidth - 10, 3, false);
                    font.drawString(g, "#EXIT", this.screenWidth - 5, this.screenHeight, 40, false);
                }
                else
                {
                    font.drawClipped(g, "invalid subscription", this.screenWidth / 2, font.getHeight() << 1, this.screenWidth - 10, 3, false);
                    font.drawClipped(g, "please go to your account to renew subscription", this.screenWidth / 2, this.screenHeight / 2, this.screenWidth - 10, 3, false);
                    font.drawString(g, "#EXIT", this.screenWidth - 5, this.screenHeight, 40, false);
                }

                break;

            case 3:
                font.drawClipped(g, "launching application", this.screenWidth / 2, this.screenHeight / 2, this.screenWidth - 10, 3, false);
                break;
        }
    }

    public final void keyPressed(int keyCode)
    {
        if (state == 2)
        {
            // backKeyCode defaults to -7 and is a non-final static, so it can be reassigned.
            if ((keyCode == backKeyCode) || (keyCode == '#'))
            {
                // on exit, exit MIDLet
                mrcMIDlet.instance.destroyGame();
            }
        }
    }

    /**
     * Toggling swapped on each swap keeps it in step with which orientation the fields describe.
     */
    private void swapDimensions()
    {
        int temp = this.screenWidth;
        this.screenWidth = this.screenHeight;
        this.screenHeight = temp;

        this.swapped = !this.swapped;
    }
}

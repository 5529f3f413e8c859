package flashlight;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import unnamed.AdService;

/**
 * Classe principale dell'applicazione Flashlight Torch.
 */
public class Flashlight extends MIDlet implements CommandListener, ItemCommandListener {

    // Impostato da pauseApp, così startApp riprende invece di ripartire
    private boolean paused = false;

    // Immagine vuota grande quanto la form principale
    private Image backBuffer;

    // ImageItem della form principale che mostra il backBuffer
    private ImageItem screenImageItem;

    // URL della pubblicità
    private String advertUrl;
    // Altezza e larghezza del form
    private int formHeight;
    private int formWidth;

    // Display principale attuale
    private Display display;

    // Vero finché non è stata scaricata una pubblicità
    private boolean adUnavailable = true;
    // Timer che aggiorna la pubblicità ogni 2 minuti
    private Timer timer;
    // Comandi
    private Command helpCommand;
    private Command aboutCommand;
    private Command exitCommand;
    private Command helpBackCommand;
    private Command aboutBackCommand;
    private Command okCommand;
    private Command advertExitCommand;
    private Command adOkCommand;

    // Form principale
    private Form mainForm;
  private Spacer spacer;

    // About form
    private Form aboutForm;
    private StringItem supportEmailItem;
    private StringItem developerItem;
    private StringItem versionItem;

    // Help form
    private Form helpForm;
    private StringItem helpTextItem;

    // Form pubblicità
    private Form advertForm;
    private Spacer advertSpacer;
    private StringItem advertTextItem;
    private ImageItem advertImageItem;

    /**
     * Avvia la MIDlet.
     */
    public void startMIDlet() {
        adUnavailable = true;
        // Inizialmente mostriamo il form
        switchDisplayable(null, getMainForm());
        
        // Avvia il recupero delle pubblicità solo su schermi larghi più di 200 pixel
        if (formWidth > 200) {
            // formWidth is known only after getMainForm ran above. At 200 pixels or less no Timer
            // is created, so timer stays null.
            fetchAd();
        }
    }

    /**
     * Riprende la MIDlet al ritorno dal background.
     */
    public void resumeMIDlet() {
    }

    /**
     * Mostra un Displayable o un Alert.
     * @param alert Alert da mostrare
     * @param nextDisplayable Displayable successivo
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        // Fetched on every call rather than taken from the field, so this works before startApp
        // has set the field.
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Gestisce le azioni dei comandi.
     */
    public void commandAction(Command command, Item item) {
    // Il comando "Go" dell'immagine pubblicitaria apre il link della pubblicità
    if (command == adOkCommand) {
        try {
            // Reached when the ad image's default "Go" command is selected. platformRequest
            // failures are only logged so the UI keeps running.
            platformRequest(advertUrl);
        } catch (Throwable exc) {
            System.out.println("Web request error: " + exc);
        }
    }
    }
    
    public void commandAction(Command command, Displayable displayable) {
        // Se siamo nella form di About
        if (displayable == aboutForm) {
            if (command == aboutBackCommand) {
                switchDisplayable(null, getMainForm());
            }

        // Se siamo nella form di Pubblicità
        } else if (displayable == advertForm) {
            if (command == adOkCommand) {
                try {
                    platformRequest(advertUrl);
                } catch (Throwable throwable) {
                    System.out.println("Web request error: " + throwable);
                }
            } else if (command == advertExitCommand) {
                exitMIDlet();
            }

        // Se siamo nella form principale
        } else if (displayable == mainForm) {
            if (command == aboutCommand) {
                switchDisplayable(null, getAboutForm());
            } else if (command == exitCommand) {
                // Once any ad has loaded, Exit shows the advert form first. That form's own Exit
                // command then quits.
                if (adUnavailable) {
                    exitMIDlet();
                } else {
                    switchDisplayable(null, getAdvertForm());
                }
            } else if (command == helpCommand) {
                switchDisplayable(null, getHelpForm());
            } else if (command == okCommand) {
                try {
                    platformRequest(advertUrl);
                } catch (Throwable throwable) {
                    System.out.println("Web request error: " + throwable);
                }
            }

        // Se siamo nella form di Help
        } else if (displayable == helpForm) {
            if (command == helpBackCommand) {
                switchDisplayable(null, getMainForm());
            }
        }
    }

    /**
     * Restituisce la form principale.
     * 
     * @return la form dell'applicazione
     */
    public Form getMainForm() {
        if (mainForm == null) {
            // Commands are compared by identity in commandAction. Every getter therefore returns
            // one cached instance.
            mainForm = new Form("", new Item[] { getSpacer() });
            mainForm.addCommand(getExitCommand());
            mainForm.addCommand(getHelpCommand());
            mainForm.addCommand(getAboutCommand());
            mainForm.addCommand(getOkCommand());
            mainForm.setCommandListener(this);

            // Sostituisce lo spacer con l'ImageItem che riempie la form
            mainForm.deleteAll();
            // getScreenImageItem calls getBackBuffer, which reads mainForm's size. So mainForm
            // must already be assigned here.
            mainForm.append(getScreenImageItem());
            // The field was filled by the getScreenImageItem call just above.
            screenImageItem.setItemCommandListener(this);

            mainForm.removeCommand(okCommand);

            // Memorizza le dimensioni
            if (formHeight == 0) {
                // Only the first measured size is kept. formWidth stays 0 until this runs, and
                // startMIDlet's 200-pixel check depends on it.
                formHeight = mainForm.getHeight();
            }
            if (formWidth == 0) {
                formWidth = mainForm.getWidth();
            }

            // Uses the display field set in startApp, so this form must not be built before
            // startApp runs.
            display.setCurrent(mainForm);
        }
        return mainForm;
    }

    /**
     * Restituisce l'immagine vuota grande quanto la form principale.
     * 
     * @return il buffer immagine
     */
    public Image getBackBuffer() {
        if (backBuffer == null) {
            // Created once at the form's size at that moment. Later size changes do not resize it.
            backBuffer = Image.createImage(mainForm.getWidth(), mainForm.getHeight());
        }
        return backBuffer;
    }

    /**
     * Restituisce uno spaziatore per il form principale.
     * @return spacer
     */
    public Spacer getSpacer() {
        if (spacer == null) {
            spacer = new Spacer(16, 1);
        }
        return spacer;
    }

    /**
     * Restituisce la form About.
     * 
     * @return form About
     */
    public Form getAboutForm() {
        if (aboutForm == null) {
            aboutForm = new Form("About Flashlight Torch", new Item[] { getVersionItem(), getDeveloperItem(), getSupportEmailItem() });
            aboutForm.addCommand(getAboutBackCommand());
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }

    /**
     * Restituisce l'item StringItem "developerItem".
     * 
     * @return developer item
     */
    public StringItem getDeveloperItem() {
        if (developerItem == null) {
            developerItem = new StringItem("Developed by", "Example Apps");
        }
        return developerItem;
    }

    /**
     * Restituisce l'item con la versione dell'app.
     * 
     * @return version item
     */
    public StringItem getVersionItem() {
        if (versionItem == null) {
            versionItem = new StringItem("Flashlight Torch", "Version 1.0.6");
            // Legge la versione dal JAD
            versionItem.setText("Version " + getAppProperty("MIDlet-Version"));
        }
        return versionItem;
    }

    /**
     * Restituisce l'item con l'email del supporto.
     * 
     * @return support email item
     */
    public StringItem getSupportEmailItem() {
        if (supportEmailItem == null) {
            supportEmailItem = new StringItem("Support Email", "support@mail.example");
        }
        return supportEmailItem;
    }

    /**
     * Restituisce la form di Help.
     * 
     * @return help form
     */
    public Form getHelpForm() {
        if (helpForm == null) {
            helpForm = new Form("Help - Flashlight Torch", new Item[] { getHelpTextItem() });
            helpForm.addCommand(getHelpBackCommand());
            helpForm.setCommandListener(this);
        }
        return helpForm;
    }

    /**
     * Restituisce il comando "Exit".
     * 
     * @return exit command
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Restituisce il comando "Help".
     * 
     * @return help command
     */
    public Command getHelpCommand() {
        if (helpCommand == null) {
            helpCommand = new Command("Help", Command.OK, 0);
        }
        return helpCommand;
    }

    /**
     * Restituisce il comando "About".
     * 
     * @return about command
     */
    public Command getAboutCommand() {
        if (aboutCommand == null) {
            aboutCommand = new Command("About", Command.SCREEN, 0);
        }
        return aboutCommand;
    }

    /**
     * Restituisce il comando "Back" per la form Help.
     * 
     * @return help back command
     */
    public Command getHelpBackCommand() {
        if (helpBackCommand == null) {
            helpBackCommand = new Command("Back", Command.BACK, 0);
        }
        return helpBackCommand;
    }

    /**
     * Restituisce il comando "Back" per la form About.
     * 
     * @return about back command
     */
    public Command getAboutBackCommand() {
        if (aboutBackCommand == null) {
            aboutBackCommand = new Command("Back", Command.BACK, 0);
        }
        return aboutBackCommand;
    }

    /**
     * Restituisce l'item di testo utilizzato nella form Help.
     * 
     * @return help text item
     */
    public StringItem getHelpTextItem() {
        if (helpTextItem == null) {
            helpTextItem = new StringItem("", "When you find yourself in the dark, just use your phone as a torch by opening the Flashlight Torch app and it will give you light. The app blocks the screen saver to keep your phone's screen backlight continually on. Now this is the one torch you will always have when needed!");
            // Imposta il testo integrale
            helpTextItem.setText("When you find yourself in the dark, just use your phone as a torch by opening the Flashlight Torch app and it will give you light. The app blocks the screen saver to keep your phone's screen backlight continually on. Now this is the one torch you will always have when needed!\n\nWe are able to continue providing this app for free thanks to income we get from our advertisers when you go to their websites.\n\n The app requires an internet connection to fetch the ads.");
        }
        return helpTextItem;
    }

    /**
     * Restituisce il comando "Ok" per la form principale.
     * @return ok command
     */
    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 0);
        }
        return okCommand;
    }

    /**
     * Restituisce il comando "Go" per apertura link pubblicitario.
     * @return ad ok command
     */
    public Command getAdOkCommand() {
        if (adOkCommand == null) {
            adOkCommand = new Command("Go", Command.OK, 0);
        }
        return adOkCommand;
    }

    /**
     * Restituisce il comando "Exit" per la form di pubblicità.
     * @return advert exit command
     */
    public Command getAdvertExitCommand() {
        if (advertExitCommand == null) {
            advertExitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return advertExitCommand;
    }

    /**
     * Restituisce la form di pubblicità.
     * @return advert form
     */
    public Form getAdvertForm() {
        if (advertForm == null) {
            // Back commands for About and Help are separate instances. The advert form's Exit is
            // also distinct from the main form's Exit.
            advertForm = new Form("Advertisement", new Item[] { getAdvertImageItem(), getAdvertTextItem(), getAdvertSpacer() });
            advertForm.addCommand(getAdOkCommand());
            advertForm.addCommand(getAdvertExitCommand());
            advertForm.setCommandListener(this);

            // The form starts without "Go". fetchAdImage adds it only after an ad image arrives.
            advertForm.removeCommand(adOkCommand);
        }
        return advertForm;
    }

    /**
     * Restituisce l'item ImageItem per la pubblicità.
     * @return advert image item
     */
    public ImageItem getAdvertImageItem() {
        if (advertImageItem == null) {
            // Has no image until an ad loads. fetchAdImage then clears this label.
            advertImageItem = new ImageItem("Sorry, no advert available at the moment!", null, ImageItem.PLAIN, "<Missing Image>");
        }
        return advertImageItem;
    }

    /**
     * Restituisce l'item di testo della pubblicità.
     * @return advert text item
     */
    public StringItem getAdvertTextItem() {
        if (advertTextItem == null) {
            advertTextItem = new StringItem("", "We are able to continue providing this app for free thanks to income we get from our advertisers when you go to their websites.");
        }
        return advertTextItem;
    }

    /**
     * Restituisce lo spacer tra i vari item della pubblicità.
     * @return advert spacer
     */
    public Spacer getAdvertSpacer() {
        if (advertSpacer == null) {
            advertSpacer = new Spacer(16, 1);
        }
        return advertSpacer;
    }

    /**
     * Restituisce l'ImageItem della form principale che mostra il backBuffer.
     * @return image item
     */
    public ImageItem getScreenImageItem() {
        if (screenImageItem == null) {
            screenImageItem = new ImageItem("", getBackBuffer(), ImageItem.PLAIN, "<Missing Image>");
        }
        return screenImageItem;
    }

    /**
     * Restituisce il Display dell'applicazione.
     * 
     * @return display
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Distrugge (esce) dalla MIDlet.
     */
    public void exitMIDlet() {
        // Clears the current screen before the Timer is cancelled and the MIDlet is destroyed.
        switchDisplayable(null, null);
        // Cancels the ad Timer so no fetch runs after exit.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Punto d'ingresso: avvia l'applicazione.
     */
    public void startApp() {
        // Refreshed on every start. getMainForm relies on this field.
        display = Display.getDisplay(this);
        // After a pause only resumeMIDlet runs. Forms, the Timer and the backlight thread are
        // created just on the first start.
        if (paused) {
            resumeMIDlet();
        } else {
            startMIDlet();

            // Avvia il thread che mantiene accesa la retroilluminazione
            new LightKeeper(this).start();
        }
        paused = false;
    }

    /**
     * Sospende l'applicazione.
     */
    public void pauseApp() {
        paused = true;
    }

    /**
     * Distrugge l'applicazione.
     * 
     * @param unconditional forza la chiusura
     */
    public void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Esegue il thread di recupero dell'advert.
     */
    public void fetchAd() {
        // Called only from startMIDlet, which runs once, so a single Timer exists.
        timer = new Timer();

        // Aggiorna ogni 2 minuti (120000 millisecondi)
        timer.schedule(new AdFetchTask(this), 0, 120000);
    }

    /**
     * Recupera l'immagine pubblicitaria tramite AdService e aggiorna l'ImageItem.
     */
    public void fetchAdImage() {
        // Runs on the Timer thread. Element 0 is the image and element 1 is the link. When null,
        // the previously shown ad stays in place.
        Vector ad = AdService.load(this);
        Image advertImage = null;
        if (ad != null) {
            advertImage = (Image)ad.elementAt(0);
            advertUrl = (String)ad.elementAt(1);
            // Da ora l'uscita passa dalla form di pubblicità
            adUnavailable = false;
        }
        if (advertImage != null) {
            // Only shrinks. Images no wider than the form are shown at their own size.
            if (formWidth < advertImage.getWidth()) {
                // Ridimensiona a formWidth
                int newWidth = formWidth;
                // Keeps the aspect ratio. A 300x100 image on a 240-pixel form becomes 240x80.
                int newHeight = advertImage.getHeight() * formWidth / advertImage.getWidth();

                int oldWidth = advertImage.getWidth();
                int oldHeight = advertImage.getHeight();

                int[] oldPixels = new int[oldWidth * oldHeight];
                int[] newPixels = new int[newWidth * newHeight];

                advertImage.getRGB(oldPixels, 0, oldWidth, 0, 0, oldWidth, oldHeight);

                int pixel = 0;

                // Passi di campionamento in virgola fissa 16.16
                int stepX = (oldWidth << 16) / newWidth;
                int stepY = (oldHeight << 16) / newHeight;

                for (int y = 0; y < newHeight; y++) {
                    for (int x = 0; x < newWidth; x++) {
                        int oldX = (x * stepX) >> 16;
                        int oldY = (y * stepY) >> 16;

                        newPixels[pixel++] = oldPixels[oldWidth * oldY + oldX];
                    }
                }

                // processAlpha true keeps the source image's transparency.
                advertImage = Image.createRGBImage(newPixels, newWidth, newHeight, true);
                
            }
            getAdvertImageItem().setImage(advertImage);
            getAdvertImageItem().setLabel("");

            // Aggiunge il comando Go
            getAdvertForm().addCommand(adOkCommand);
            // Selecting the image itself fires "Go" through commandAction(Command, Item).
            getAdvertImageItem().setDefaultCommand(adOkCommand);
            getAdvertImageItem().setItemCommandListener(this);
        } else {
            System.out.println("retImg is null");
        }
    }
}

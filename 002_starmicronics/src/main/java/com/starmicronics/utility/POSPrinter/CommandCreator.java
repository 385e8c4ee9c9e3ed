/*
 * Turns a print string carrying ESC | escape sequences into an ordered list of byte-array commands
 * for a receipt or slip printer. Each printer-specific byte sequence comes from an abstract method
 * that a subclass implements. parseEscapeSequences seeds the list with initializeCommand,
 * headerCommand and a station select, then walks the bytes through a small state machine that
 * passes plain text through in runs and replaces each recognized sequence with the subclass's
 * command. Settings made beforehand feed that walk: setBitmap renders images into 20 slots in
 * upright and 180-degree form, setRotatePrint decides which form a bitmap sequence prints, and
 * setLogo stores pre-parsed top and bottom logos that the tL and bL sequences splice in. The
 * PDF417 and QR code values are range-checked by their setters and kept for reading through the
 * getters.
 */
package com.starmicronics.utility.POSPrinter;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * Concrete subclasses provide every printer byte sequence; the code here decides only when each
 * one is called and how the pieces are ordered in the output list.
 */
public abstract class CommandCreator
{
    // ****************************************************************************
    // **
    // ** Members
    // **
    // ****************************************************************************

    private List m_topLogo = new ArrayList();
    /**
     * Together with m_topLogo, holds byte-array commands that setLogo parsed ahead of time; an
     * ESC|tL or ESC|bL in later data appends these same arrays to the output. Both start empty, so
     * those sequences add nothing until setLogo has run.
     */
    private List m_bottomLogo = new ArrayList();

    // PTR_RP_NORMAL or PTR_RP_ROTATE180
    private int m_rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
    /**
     * Written only by setRotatePrint and, in this class, read only through getRotatePrint; the
     * parse below never consults it.
     */
    private int m_rotatePrint = POSPrinterConst.PTR_RP_NORMAL;
    
    // Rotation mode of bitmap
    private int m_rotateBitmap = POSPrinterConst.PTR_RP_NORMAL;
    /**
     * Bitmap slots for bitmap numbers 1 to 20 at indexes 0 to 19, each a list of byte-array pieces
     * from the abstract bitmapCommand(Image, ...). A slot stays null until setBitmap loads it, and
     * bitmapCommand(int, boolean) reads this array while m_rotateBitmap is PTR_RP_NORMAL.
     */
    private List[] m_bitmapsNormalRotation = new ArrayList[20];
    /**
     * The same slots rendered with PTR_RP_ROTATE180; setBitmap writes both arrays for a slot in
     * one call, and this one is read while m_rotateBitmap is PTR_RP_ROTATE180.
     */
    private List[] m_bitmaps180Rotation = new ArrayList[20];

    private final int reverseCommandListNumber = 10;


    /**
     * Receives the logo text with its ESC|tL and ESC|bL sequences cut out; checkEscapeLogoPrint
     * writes it, and setLogo reads it only when that call returns true, so a value left from an
     * earlier call is never read there.
     */
    private String m_setLogoStrBuffer = "";

    /**
     * PDF417 settings with their starting values; only the setters below change them, each
     * checking a range first, and this class reads them only through the getters.
     */
    private int m_pdf417Line = 0;
    private int m_pdf417Column = 0;
    private int m_pdf417Ecc = 1;
    private int m_pdf417ModuleXdim = 2;
    private int m_pdf417Aspect = 3;

    /**
     * QR code settings, changed only through the range-checked setters; the cell size is capped by
     * m_maxQrCodeCellSize.
     */
    private int m_qrCodeModel = 2;
    private int m_qrCodeEcc = 0; 
    private int m_qrCodeCellSize = 3;

    /**
     * Upper limit that setQrCodeCellSize enforces, starting at MAX_QRCODE_CELL_SIZE_203DPI (8);
     * being protected, it can be replaced by a subclass, for example with
     * MAX_QRCODE_CELL_SIZE_300DPI (12).
     */
    protected int m_maxQrCodeCellSize = MAX_QRCODE_CELL_SIZE_203DPI;

    protected static final int MAX_QRCODE_CELL_SIZE_203DPI = 8;
    protected static final int MAX_QRCODE_CELL_SIZE_300DPI = 12;


    // ****************************************************************************
    // **
    // ** Properties
    // **
    // ****************************************************************************

    public int getRotateBitmap()
    {
        return m_rotateBitmap;
    }


    public int getRotatePrint()
    {
        return m_rotatePrint;
    }

    /**
     * Only PTR_RP_NORMAL and PTR_RP_ROTATE180 are accepted as base modes. Any other base, such as
     * a 90-degree rotation, throws JPOS_E_ILLEGAL with all three rotation fields left as they
     * were, since no field is assigned before the throw.
     */
    public void setRotatePrint(int mode) throws JposException
    {
        // Only the low 12 bits pick the mode; PTR_RP_BARCODE and PTR_RP_BITMAP are flags that
        // extend a 180-degree rotation. For example, PTR_RP_ROTATE180 | PTR_RP_BITMAP gives print
        // and bitmap PTR_RP_ROTATE180 and special PTR_RP_NORMAL.
        if (POSPrinterConst.PTR_RP_NORMAL == (mode & 0xFFF))
        {
            // Choosing normal also resets special and bitmap rotation, so flags given with an
            // earlier 180-degree call do not linger.
            m_rotatePrint = POSPrinterConst.PTR_RP_NORMAL;
            m_rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
            m_rotateBitmap = POSPrinterConst.PTR_RP_NORMAL;
        }
        else if (POSPrinterConst.PTR_RP_ROTATE180 == (mode & 0xFFF))
        {
            m_rotatePrint = POSPrinterConst.PTR_RP_ROTATE180;
            // With PTR_RP_BARCODE set, special output such as barcodes follows the 180-degree
            // rotation; without it, special output stays upright.
            if (POSPrinterConst.PTR_RP_BARCODE == (mode & POSPrinterConst.PTR_RP_BARCODE))
            {
                m_rotateSpecial = POSPrinterConst.PTR_RP_ROTATE180;
            }
            else
            {
                m_rotateSpecial = POSPrinterConst.PTR_RP_NORMAL;
            }

            // With PTR_RP_BITMAP set, stored bitmaps come from the 180-degree copy that setBitmap
            // builds. Without it, bitmapCommand uses the normal copy.
            if (POSPrinterConst.PTR_RP_BITMAP == (mode & POSPrinterConst.PTR_RP_BITMAP))
            {
                m_rotateBitmap = POSPrinterConst.PTR_RP_ROTATE180;
            }
            else
            {
                m_rotateBitmap = POSPrinterConst.PTR_RP_NORMAL;
            }
        }
        else
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the requested rotation mode is not supported.");
        }
    }


    public int getRotateSpecial()
    {
        return m_rotateSpecial;
    }

    /**
     * Compares the whole value, not the low 12 bits, so PTR_RP_ROTATE180 combined with
     * PTR_RP_BARCODE or PTR_RP_BITMAP is rejected here although setRotatePrint takes it.
     */
    public void setRotateSpecial(int rotateSpecial) throws JposException
    {
        if (rotateSpecial != POSPrinterConst.PTR_RP_NORMAL &&
            rotateSpecial != POSPrinterConst.PTR_RP_ROTATE180)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified rotation mode is not supported.");
        }
        this.m_rotateSpecial = rotateSpecial;
    }


    public int getPdf417Line()
    {
        return m_pdf417Line;
    }

    public void setPdf417Line(int pdf417Line) throws JposException
    {
        // 0 is allowed alongside 3 to 90; for example 0, 3 and 90 are stored, while 1, 2 and 91
        // throw.
        if ((pdf417Line != 0) && (3 > pdf417Line || 90 < pdf417Line))
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified pdf417Line is not supported.");
        }
        this.m_pdf417Line = pdf417Line;
    }


    public int getPdf417Column()
    {
        return m_pdf417Column;
    }

    public void setPdf417Column(int pdf417Column) throws JposException
    {
        // Same pattern as the line count: 0 or 1 to 30 is stored, so only negatives and values
        // above 30 throw.
        if ((pdf417Column != 0) && (1 > pdf417Column || 30 < pdf417Column))
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified pdf417Column is not supported.");
        }
        this.m_pdf417Column = pdf417Column;
    }


    public int getPdf417Ecc()
    {
        return m_pdf417Ecc;
    }

    public void setPdf417Ecc(int pdf417Ecc) throws JposException
    {
        // Accepts 0 to 8 inclusive; the default of 1 lies inside that range.
        if (0 > pdf417Ecc || 8 < pdf417Ecc)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified pdf417XSize is not supported.");
        }
        this.m_pdf417Ecc = pdf417Ecc;
    }


    public int getPdf417ModuleXdim()
    {
        return m_pdf417ModuleXdim;
    }

    public void setPdf417ModuleXdim(int pdf417ModuleXdim) throws JposException
    {
        // 1 to 10 inclusive; unlike the line and column counts, 0 is rejected.
        if (1 > pdf417ModuleXdim || 10 < pdf417ModuleXdim)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified pdf417XSize is not supported.");
        }
        this.m_pdf417ModuleXdim = pdf417ModuleXdim;
    }


    public int getPdf417Aspect()
    {
        return m_pdf417Aspect;
    }

    public void setPdf417Aspect(int pdf417Aspect) throws JposException
    {
        // Same 1 to 10 range as the module width.
        if (1 > pdf417Aspect || 10 < pdf417Aspect)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified pdf417XSize is not supported.");
        }
        this.m_pdf417Aspect = pdf417Aspect;
    }


    public int getQrCodeModel()
    {
        return m_qrCodeModel;
    }

    public void setQrCodeModel(int qrCodeModel) throws JposException
    {
        // Only models 1 and 2 pass.
        if (1 > qrCodeModel || 2 < qrCodeModel)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified pdf417XSize is not supported.");
        }
        this.m_qrCodeModel = qrCodeModel;
    }


    public int getQrCodeEcc()
    {
        return m_qrCodeEcc;
    }

    public void setQrCodeEcc(int qrCodeEcc) throws JposException
    {
        // Accepts 0 to 3 inclusive.
        if (0 > qrCodeEcc || 3 < qrCodeEcc)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified pdf417XSize is not supported.");
        }
        this.m_qrCodeEcc = qrCodeEcc;
    }


    public int getQrCodeCellSize()
    {
        return m_qrCodeCellSize;
    }

    public void setQrCodeCellSize(int qrCodeCellSize) throws JposException
    {
        // The upper bound is read at call time, so raising m_maxQrCodeCellSize widens the accepted
        // range; with the default limit, 8 passes and 9 throws.
        if (1 > qrCodeCellSize || m_maxQrCodeCellSize < qrCodeCellSize)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation is illegal because the specified pdf417XSize is not supported.");
        }
        this.m_qrCodeCellSize = qrCodeCellSize;
    }


    // ****************************************************************************
    // **
    // ** Public Methods
    // **
    // ****************************************************************************

    public void addArrayListElementsFirst(List src, List dst)
    {
        // Inserts each src element at index i, so src keeps its order in front of dst's old
        // contents; for example src [a, b] and dst [x] give [a, b, x]. The same element objects
        // are added, not copies.
        for (int i = 0; i < src.size(); i++)
        {
            dst.add(i, src.get(i));
        }
    }

    public void addArrayListElementsLast(List src, List dst)
    {
        // Appends src's elements in order; the same objects end up in both lists, which is how a
        // stored logo's byte arrays reach every output it is printed in.
        for (int i = 0; i < src.size(); i++)
        {
            dst.add(src.get(i));
        }
    }


    /**
     * Its commands follow initializeCommand's at the start of every parsed output.
     */
    public abstract List headerCommand();

    /**
     * Called at the start of every parse, and its list becomes the parse result that everything
     * else is appended to, so it has to return a new modifiable list each time; ESC|N appends its
     * elements again mid-output.
     */
    public abstract List initializeCommand();

    /**
     * Builds the command list for printing data on stationType. With strictly true, an unsupported
     * or malformed sequence throws JposException; with it false, such a sequence is dropped or
     * left in the output as raw bytes, depending on the case. Missing delimiters inside an ESC|#R
     * barcode block throw in both modes.
     */
    public List parseEscapeSequences(int stationType, String data, boolean strictly) throws JposException
    {
        int escIdx = 0;
        byte[] byteData = null;
        // byteDataIdx and byteDataLength mark the pending run, a stretch of plain text or of a not
        // yet resolved escape sequence that is copied out as one byte array when the run ends.
        int byteDataLength = 0;
        int byteDataIdx = 0;
        // 0 means plain text, 1 means an ESC was just read, and 2 means inside ESC| collecting
        // digits and the '!' flag until a command letter decides the action.
        int escStateNo = 0;
        // Digits read between ESC| and the command letter, for example "3" in ESC|3lF; cleared
        // when each new ESC| begins.
        StringBuffer numBuffer = new StringBuffer("");
        // Set to 1 by '!' so that ESC|!bC, ESC|!rvC and ESC|!uC pick the reversed form of bold,
        // reverse video or underline.
        int reverse = 0;

        List commands = initializeCommand();

        // The header goes after the initialize commands and before the station select.
        addArrayListElementsLast(headerCommand(), commands);

        // Station select
        if (POSPrinterConst.PTR_S_RECEIPT == stationType)
        {
            commands.add(selectReceiptStationCommand());
        }
        else if (POSPrinterConst.PTR_S_SLIP == stationType)
        {
            commands.add(selectSlipStationCommand());
        }


        // Read all bytes from data.
        byteData = getCharacterCodeBytes(data);

        // Passed as the isInitialMode argument by the ESC|#C size cases; it is never changed
        // inside this method.
        boolean isInitialMultipleMode = false;

        // continue jumpToFor goes straight to the next byte, while break stateSwitch ends the work
        // on the current byte; either way escIdx then advances by one.
        jumpToFor:
        for (escIdx = 0; escIdx < byteData.length; escIdx++)
        {

            stateSwitch:
            switch (escStateNo)
            {
                case 0:
                    switch (byteData[escIdx])
                    {
                        case (byte)0x0A:    // Line Feed
                            // A line feed ends the pending text run and is emitted alone. Example:
                            // "AB\nC" gives [A B], [0x0A] and, from the flush after the loop, [C].
                            if (0 != byteDataLength)
                            {
                                byte[] command = new byte[byteDataLength];
                                System.arraycopy(byteData, byteDataIdx, command, 0, byteDataLength);
                                commands.add(command);
                            }
                            commands.add(new byte[] {(byte)0x0A});
                            byteDataLength = 0;
                            continue jumpToFor;

                        // Carriage return is handled exactly like line feed.
                        case (byte)0x0D:    // Carriage Return
                            if (0 != byteDataLength)
                            {
                                byte[] command = new byte[byteDataLength];
                                System.arraycopy(byteData, byteDataIdx, command, 0, byteDataLength);
                                commands.add(command);
                            }
                            commands.add(new byte[] {(byte)0x0D});
                            byteDataLength = 0;
                            continue jumpToFor;

                        case (byte)0x1B:    // ESC
                            // Text before the ESC is flushed first so the escape sequence never
                            // merges with it.
                            if (0 != byteDataLength)
                            {
                                byte[] command = new byte[byteDataLength];
                                System.arraycopy(byteData, byteDataIdx, command, 0, byteDataLength);
                                commands.add(command);
                            }
                            // The ESC byte starts a new pending run, so an unrecognized
                            // sequence stays counted until the next flush.
                            byteDataLength = 1;
                            byteDataIdx = escIdx;
                            escStateNo = 1;
                            continue jumpToFor;

                        default:
                            // A plain byte either starts a new run here or extends the current
                            // one; runs stay contiguous because every flush resets the length.
                            if (0 == byteDataLength)
                            {
                                byteDataLength = 1;
                                byteDataIdx = escIdx;
                            }
                            else
                            {
                                byteDataLength++;
                            }
                            continue jumpToFor;

                    }

                // Every branch of state 0 continues the loop, so control never falls from case 0
                // into this case. Each byte read in states 1 and 2 is counted into the pending
                // run, so a sequence that ends unrecognized is output unchanged.
                case 1:
                    byteDataLength++;
                    switch (byteData[escIdx])
                    {
                        // ESC followed by '|' opens a sequence; the digit buffer and the '!' flag
                        // start fresh.
                        case (byte)'|':    // Escape sequence
                            numBuffer.delete(0, numBuffer.length());
                            reverse = 0;
                            escStateNo = 2;
                            continue jumpToFor;

                        // Any other byte after ESC ends the escape; ESC and that byte stay in the
                        // run and go out as raw text together with what follows.
                        default:
                            escStateNo = 0;
                            continue jumpToFor;
                    }

                case 2:
                    byteDataLength++;
                    switch (byteData[escIdx])
                    {
                        // ESC|#B prints stored bitmap #. Without digits the sequence stays in the
                        // run as raw bytes; clearing byteDataLength after a recognized command
                        // drops the sequence text from the output.
                        case (byte)'B':
                            escStateNo = 0;
                            if (0 == numBuffer.length()) break stateSwitch;
                            commands.add(bitmapCommand(Integer.parseInt(numBuffer.toString()), strictly));
                            byteDataLength = 0;
                            break stateSwitch;

                        case (byte)'C':
                            escStateNo = 0;
                            if (0 == numBuffer.length()) break stateSwitch;
                            int size = Integer.parseInt(numBuffer.toString());
                            // Sizes 1 to 4 map to (height, width) of (1,1), (1,2), (2,1) and
                            // (2,2); any other size throws in strict mode and otherwise stays in
                            // the output as raw bytes, since byteDataLength is not cleared.
                            if (1 == size)
                            {
                                multipleHeightSetting(1, isInitialMultipleMode);
                                multipleWidthSetting(1, isInitialMultipleMode);
                                commands.add(multipleHeightAndWidthCommand());
                                byteDataLength = 0;
                            }
                            else if (2 == size)
                            {
                                multipleHeightSetting(1, isInitialMultipleMode);
                                multipleWidthSetting(2, isInitialMultipleMode);
                                commands.add(multipleHeightAndWidthCommand());
                                byteDataLength = 0;
                            }
                            else if (3 == size)
                            {
                                multipleHeightSetting(2, isInitialMultipleMode);
                                multipleWidthSetting(1, isInitialMultipleMode);
                                commands.add(multipleHeightAndWidthCommand());
                                byteDataLength = 0;
                            }
                            else if (4 == size)
                            {
                                multipleHeightSetting(2, isInitialMultipleMode);
                                multipleWidthSetting(2, isInitialMultipleMode);
                                commands.add(multipleHeightAndWidthCommand());
                                byteDataLength = 0;
                            }
                            else
                            {
                                // Unsupported error (description information)
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and ignore this operation.");
                                }
                            }
                            break stateSwitch;

                        // ESC|#E passes the next # bytes to the printer unchanged as one command;
                        // without digits the sequence is kept as raw text.
                        case (byte)'E':
                            escStateNo = 0;
                            if (0 == numBuffer.length()) break stateSwitch;
                            int len = Integer.parseInt(numBuffer.toString());
                            // A length longer than what remains is dropped together with the
                            // sequence in non-strict mode, and the bytes after E are then parsed
                            // as ordinary data.
                            if ((len > byteData.length - escIdx))
                            {
                                // Unsupported error (description information)
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and ignore this operation.");
                                }
                                else
                                {
                                    byteDataLength = 0;
                                    break stateSwitch;
                                }
                            }
                            byte[] command = new byte[len];

                            // Moves to the first byte after E, where the passed-through bytes
                            // begin.
                            escIdx++;
                            try 
                            { 
                                System.arraycopy(byteData, escIdx, command, 0, command.length);
                            }
                            catch (Exception e)
                            { 
                                // If fewer than len bytes follow the E, the copy throws;
                                // non-strict mode steps back to the E so the loop resumes at the
                                // next byte, and the sequence text stays pending as raw output.
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers.");
                                }
                                else
                                {
                                    escIdx--;
                                    break stateSwitch;
                                }
                            }
                            commands.add(command);
                            // Leaves escIdx on the last copied byte so the loop increment lands
                            // just after it. Example: E at index 10 with len 3 copies indexes 11
                            // to 13 and parsing resumes at 14.
                            escIdx += command.length - 1;
                            byteDataLength = 0;
                            break stateSwitch;

                        // '!' leaves the state at 2, so digits and the command letter may still
                        // follow.
                        case (byte)'!':
                            reverse = 1;
                            break stateSwitch;

                        // Digits also keep state 2; they accumulate as text and are parsed only
                        // when the command letter arrives.
                        case (byte)'0':
                        case (byte)'1':
                        case (byte)'2':
                        case (byte)'3':
                        case (byte)'4':
                        case (byte)'5':
                        case (byte)'6':
                        case (byte)'7':
                        case (byte)'8':
                        case (byte)'9':
                            numBuffer.append((char)byteData[escIdx]);
                            break stateSwitch;

                        // ESC|#R takes the next # bytes as a barcode block of delimited fields.
                        case (byte)'R':
                            escStateNo = 0;
                            if (0 == numBuffer.length()) break stateSwitch;
                            escIdx++;
                            len = Integer.parseInt(numBuffer.toString());
                            // Here escIdx is already on the first block byte, so # may be as large
                            // as the bytes left from there; 18 bytes remaining allow # up to 18.
                            if ((len > byteData.length - escIdx))
                            {
                                // Unsupported error (description information)
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and ignore this barcode operation.");
                                }
                                else
                                {
                                    break stateSwitch;
                                }
                            }
                            command = new byte[len];

                            try 
                            { 
                                System.arraycopy(byteData, escIdx, command, 0, len); 
                            }
                            catch (Exception e)
                            { 
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers.");
                                }
                                else
                                {
                                    break stateSwitch;
                                }
                            }

                            // The block reads
                            // s<symbology>h<height>w<width>a<hri>t<hriPosition>d<data>e. Example:
                            // ESC|18R followed by s104h50w2a0t1d123e gives symbology 104, height
                            // 50, width 2, hri 0, hriPosition 1 and data "123".
                            int symbology = 0;
                            int width = 0;
                            int height = 0;
                            int hri = 0;
                            int hriPosition = 0;

                            int start = 0;
                            int end = 0;

                            // Symbology
                            symbology = byteArrayIndexOf(command, (byte)'s');
                            // Each delimiter is found at its first occurrence anywhere in the
                            // block, and start keeps the previous delimiter, so a field is the
                            // bytes strictly between the two; in the example, 's' at 0 and 'h' at
                            // 4 give "104".
                            start = symbology;

                            end = byteArrayIndexOf(command, (byte)'h');
                            if (-1 != symbology && -1 != end)
                            {
                                symbology = byteArrayParseInt(command, start + 1, end - start - 1);
                                start = end;
                            }
                            else
                            {
                                // Unlike most failures in this method, a missing delimiter throws
                                // whether or not strictly is set.
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers (symbology).");
                            }

                            // Height
                            end = byteArrayIndexOf(command, (byte)'w');
                            if (-1 != end)
                            {
                                height = byteArrayParseInt(command, start + 1, end - start - 1);
                                start = end;
                            }
                            else
                            {
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers (height).");
                            }


                            // Width
                            end = byteArrayIndexOf(command, (byte)'a');
                            if (-1 != end)
                            {
                                width = byteArrayParseInt(command, start + 1, end - start - 1);
                                start = end;
                            }
                            else
                            {
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers (width).");
                            }

                            // Text alignment
                            end = byteArrayIndexOf(command, (byte)'t');
                            if (-1 != end)
                            {
                                hri = byteArrayParseInt(command, start + 1, end - start - 1);
                                start = end;
                            }
                            else
                            {
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers (alignment).");
                            }

                            // Text position
                            end = byteArrayIndexOf(command, (byte)'d');
                            if (-1 != end)
                            {
                                hriPosition = byteArrayParseInt(command, start + 1, end - start - 1);
                                start = end;
                            }
                            else
                            {
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers (text position).");
                            }

                            // Print data
                            end = byteArrayIndexOf(command, (byte)'e');
                            if (-1 != end)
                            {
                                // The data runs from just after 'd' to the first 'e' in the block;
                                // in the example that is indexes 14 to 16, "123".
                                byte[] temp = new byte[end - start - 1];
                                try
                                {
                                    System.arraycopy(command, start + 1, temp, 0, end - start - 1);
                                }
                                catch (Exception e) { }

                                // Decoded with the platform default charset before being handed to
                                // barCodeCommand.
                                String strData = new String(temp);
                                try
                                {
                                    // If the subclass rejects the barcode, strict mode reports
                                    // JPOS_E_FAILURE; non-strict mode drops it but still consumes
                                    // the whole block below.
                                    addArrayListElementsLast(barCodeCommand(strData, symbology, height, width, hri, hriPosition), commands);
                                }
                                catch(JposException e)
                                {
                                    // not supported error
                                    if (true == strictly)
                                    {
                                        throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                    }
                                }
                                // escIdx sits on the first block byte, so adding length - 1 leaves
                                // it on the last one and the loop resumes after the block.
                                escIdx += command.length - 1;
                                byteDataLength = 0;
                            }
                            else
                            {
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers (barcode data).");
                            }
                            break stateSwitch;

                        // ESC|#P cuts the paper at # percent with isFeed false; without digits it
                        // cuts at 100.
                        case (byte)'P':
                            escStateNo = 0;
                            int per = 0;
                            if (0 == numBuffer.length())
                            {
                                per = 100;
                            }
                            else
                            {
                                per = Integer.parseInt(numBuffer.toString());
                            }
                            commands.add(paperCutCommand(per, false, strictly));
                            byteDataLength = 0;
                            break stateSwitch;

                        // Only ESC|N without digits re-sends the initialize commands; with digits
                        // the sequence stays as raw text.
                        case (byte)'N':
                            escStateNo = 0;
                            if (0 < numBuffer.length()) break stateSwitch;
                            addArrayListElementsLast(initializeCommand(), commands);
                            byteDataLength = 0;
                            break stateSwitch;

                        // Two-letter commands read their second letter here. If the data ends
                        // first, the sequence counted so far remains pending and is flushed raw
                        // after the loop.
                        case (byte)'b':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|bC turns on bold, and ESC|!bC emits boldCommandReversed instead.
                            if ((0 == numBuffer.length()) && ((byte)'C' == byteData[escIdx]))
                            {
                                if (0 == reverse)
                                {
                                    commands.add(boldCommand());
                                }
                                else
                                {
                                    commands.add(boldCommandReversed());
                                }
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            else if ((0 == numBuffer.length()) && ((byte)'L' == byteData[escIdx]))
                            {
                                // ESC|bL appends the stored bottom logo's commands; with digits,
                                // or with any other second letter, the sequence stays raw.
                                addArrayListElementsLast(getLogo(POSPrinterConst.PTR_L_BOTTOM), commands);
                                byteDataLength = 0;
                            }
                            break stateSwitch;

                        case (byte)'c':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|cA centers; anything else after 'c' stays as raw text.
                            if ((0 == numBuffer.length()) && ((byte)'A' == byteData[escIdx]))
                            {
                                commands.add(justifyCenterCommand());
                                byteDataLength = 0;
                            }
                            break stateSwitch;

                        case (byte)'d':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|#dL is not supported: strict mode throws, with JPOS_E_FAILURE
                            // when at least # bytes remain from the 'L' and JPOS_E_ILLEGAL
                            // otherwise.
                            if ((0 != numBuffer.length()) && ((byte)'L' == byteData[escIdx]))
                            {
                                int logoLen = Integer.parseInt(numBuffer.toString());

                                if (logoLen <= byteData.length - escIdx)
                                {
                                    if (true == strictly)
                                    {
                                        throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                    }
                                    else
                                    {
                                        // Non-strict mode skips the # bytes after 'L' along with
                                        // the sequence; with L at index 20 and # of 5, indexes 21
                                        // to 25 are skipped and parsing resumes at 26.
                                        escIdx += logoLen;
                                    }
                                }
                                else
                                {
                                    if (true == strictly)
                                    {
                                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and ignore this operation.");
                                    }
                                }
                                // In both non-strict cases the sequence itself is dropped; when
                                // too few bytes remain, the following bytes are parsed normally.
                                byteDataLength = 0;
                            }
                            break stateSwitch;

                        case (byte)'i':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|iC is not supported: strict mode throws, otherwise the sequence
                            // is dropped.
                            if ((0 == numBuffer.length()) && ((byte)'C' == byteData[escIdx]))
                            {
                                // Not supported.
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                }
                                else
                                {
                                    byteDataLength = 0;
                                }
                                break stateSwitch;
                            }
                            break stateSwitch;

                        case (byte)'f':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|fP and ESC|#fP feed and cut, passing isFeed true; the percentage
                            // defaults to 100 as for ESC|P.
                            if ((byte)'P' == byteData[escIdx])
                            {
                                if (0 == numBuffer.length())
                                {
                                    commands.add(paperCutCommand(100, true, strictly));
                                    byteDataLength = 0;
                                    break stateSwitch;
                                }
                                else
                                {
                                    per = Integer.parseInt(numBuffer.toString());
                                    commands.add(paperCutCommand(per, true, strictly));
                                    byteDataLength = 0;
                                    break stateSwitch;
                                }
                            }
                            else if ((byte)'T' == byteData[escIdx])
                            {
                                // ESC|#fT is dropped without output, while ESC|fT without digits
                                // stays as raw text.
                                if (0 == numBuffer.length()) break stateSwitch;
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            else if ((byte)'C' == byteData[escIdx])
                            {
                                // ESC|fC is unsupported and is dropped in non-strict mode.
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                }
                                else
                                {
                                    byteDataLength = 0;
                                    break stateSwitch;
                                }
                            }
                            break stateSwitch;

                        case (byte)'t':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            if ((0 == numBuffer.length() && ((byte)'L' == byteData[escIdx])))
                            {
                                // ESC|tL appends the stored top logo's commands.
                                addArrayListElementsLast(getLogo(POSPrinterConst.PTR_L_TOP), commands);
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            else if ((byte)'b' == byteData[escIdx])
                            {
                                // ESC|tbC, read one byte further, is unsupported: strict mode
                                // throws, otherwise it is dropped.
                                escIdx++;
                                if (escIdx >= byteData.length) break stateSwitch;

                                byteDataLength++;
                                if ((0 == numBuffer.length()) && ((byte)'C' == byteData[escIdx]))
                                {
                                    if (true == strictly)
                                    {
                                        throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                    }
                                    else
                                    {
                                        byteDataLength = 0;
                                    }
                                }
                            }
                            else if ((byte)'p' == byteData[escIdx])
                            {
                                // ESC|tpC is handled the same way as ESC|tbC.
                                escIdx++;
                                if (escIdx >= byteData.length) break stateSwitch;

                                byteDataLength++;
                                if ((0 == numBuffer.length()) && ((byte)'C' == byteData[escIdx]))
                                {
                                    if (true == strictly)
                                    {
                                        throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                    }
                                    else
                                    {
                                        byteDataLength = 0;
                                    }
                                }
                            }
                            break stateSwitch;

                        case (byte)'u':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            if ((byte)'C' == byteData[escIdx])
                            {
                                // Underline height is 0 for ESC|!uC whatever digits come first, -1
                                // for ESC|uC and the given number for ESC|#uC.
                                height = 0;
                                if (1 == reverse)
                                {
                                    height = 0;
                                }
                                else if (0 == numBuffer.length())
                                {
                                    height = -1;
                                }
                                else
                                {
                                    height = Integer.parseInt(numBuffer.toString());
                                }
                                commands.add(underlineCommand(height, strictly));
                                byteDataLength = 0;
                            }
                            else if ((byte)'F' == byteData[escIdx])
                            {
                                // ESC|#uF feeds # units; without digits 0 is passed on to
                                // feedUnitsCommand.
                                int lines = 0;
                                if (0 == numBuffer.length())
                                {
                                    lines = 0;
                                }
                                else
                                {
                                    lines = Integer.parseInt(numBuffer.toString());
                                }
                                commands.add(feedUnitsCommand(lines, strictly));
                                byteDataLength = 0;
                            }
                            break stateSwitch;

                        case (byte)'s':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|sC, ESC|sL, ESC|sP and ESC|stC are unsupported; strict mode
                            // throws JPOS_E_FAILURE and non-strict mode drops them. ESC|#sL with
                            // digits stays as raw text.
                            if ((byte)'C' == byteData[escIdx])
                            {
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                }
                                else
                                {
                                    byteDataLength = 0;
                                }
                            }
                            else if ((0 == numBuffer.length()) && ((byte)'L' == byteData[escIdx]))
                            {
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                }
                                else
                                {
                                    byteDataLength = 0;
                                }
                                break stateSwitch;
                            }
                            else if ((byte)'P' == byteData[escIdx])
                            {
                                if (true == strictly)
                                {
                                    throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                }
                                else
                                {
                                    byteDataLength = 0;
                                }
                            }
                            else if ((byte)'t' == byteData[escIdx])
                            {
                                escIdx++;
                                if (escIdx >= byteData.length) break stateSwitch;

                                byteDataLength++;
                                if ((byte)'C' == byteData[escIdx])
                                {
                                    if (true == strictly)
                                    {
                                        throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
                                    }
                                    else
                                    {
                                        byteDataLength = 0;
                                    }
                                }
                            }
                            break stateSwitch;

                        case (byte)'r':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|rA right-justifies; it and ESC|rvC act only without digits,
                            // while ESC|rC and ESC|rF accept them.
                            if ((0 == numBuffer.length()) && ((byte)'A' == byteData[escIdx]))
                            {
                                commands.add(justifyRightCommand());
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            else if ((byte)'C' == byteData[escIdx])
                            {
                                // ESC|#rC selects alternate color #, defaulting to 2 when no
                                // digits are given.
                                int color = 0;
                                if (0 == numBuffer.length())
                                {
                                    color = 2;
                                }
                                else
                                {
                                    color = Integer.parseInt(numBuffer.toString());
                                }
                                commands.add(alternateColorCommand(color, strictly));
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            else if ((byte)'F' == byteData[escIdx])
                            {
                                // ESC|#rF feeds # lines in reverse, defaulting to 1.
                                int lines = 0;
                                if (0 == numBuffer.length())
                                {
                                    lines = 1;
                                }
                                else
                                {
                                    lines = Integer.parseInt(numBuffer.toString());
                                }

                                commands.add(feedReverseCommand(lines, strictly));
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            else if ((byte)'v' == byteData[escIdx])
                            {
                                // ESC|rvC, read one byte further, turns on reverse video; ESC|!rvC
                                // emits the reversed form.
                                escIdx++;
                                if (escIdx >= byteData.length) break stateSwitch;

                                byteDataLength++;
                                if ((0 == numBuffer.length()) && ((byte)'C' == byteData[escIdx]))
                                {
                                    if (0 == reverse)
                                    {
                                        commands.add(reverseVideoCommand(strictly));
                                    }
                                    else
                                    {
                                        commands.add(reverseVideoCommandReversed(strictly));
                                    }
                                    byteDataLength = 0;
                                }
                            }
                            break stateSwitch;

                        case (byte)'h':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|#hC needs digits; the width goes to multipleWidthSetting and
                            // then multipleHeightAndWidthCommand emits the combined size. ESC|hC
                            // without digits stays raw.
                            if ((0 < numBuffer.length()) && ((byte)'C' == byteData[escIdx]))
                            {
                                multipleWidthSetting(Integer.parseInt(numBuffer.toString()), strictly);
                                commands.add(multipleHeightAndWidthCommand());
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            break stateSwitch;

                        case (byte)'v':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|#vC sets the height the same way; without digits it stays raw.
                            if ((0 < numBuffer.length()) && ((byte)'C' == byteData[escIdx]))
                            {
                                multipleHeightSetting(Integer.parseInt(numBuffer.toString()), strictly);
                                commands.add(multipleHeightAndWidthCommand());
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            break stateSwitch;

                        case (byte)'l':
                            escStateNo = 0;

                            escIdx++;
                            if (escIdx >= byteData.length) break stateSwitch;

                            byteDataLength++;
                            // ESC|#lF feeds # lines, or one line without digits; ESC|lA
                            // left-justifies only without digits.
                            if ((byte)'F' == byteData[escIdx])
                            {
                                if (0 == numBuffer.length())
                                {
                                    commands.add(feedLinesCommand(1, strictly));
                                }
                                else
                                {
                                    commands.add(feedLinesCommand(Integer.parseInt(numBuffer.toString()), strictly));
                                }
                                byteDataLength = 0;
                                break stateSwitch;
                            }
                            else if ((0 == numBuffer.length()) && ((byte)'A' == byteData[escIdx]))
                            {
                                commands.add(justifyLeftCommand());
                                byteDataLength = 0;
                            }
                            break stateSwitch;

                        // An unknown command letter ends the sequence, which stays in the run and
                        // is output as raw bytes.
                        default:
                            escStateNo = 0;
                            break stateSwitch;
                    }

            }
        }

        // Flushes trailing text, or an escape sequence left incomplete at the end of the data, as
        // a final raw command.
        if (0 != byteDataLength)
        {
            byte[] command = new byte[byteDataLength];
            System.arraycopy(byteData, byteDataIdx, command, 0, byteDataLength);
            commands.add(command);
        }


        return commands;
    }

    /**
     * Receives the fields parsed from an ESC|#R block and returns commands appended in order; a
     * JposException from it becomes JPOS_E_FAILURE in strict mode and is swallowed otherwise.
     */
    public abstract List barCodeCommand(String data, int symbology, int height, int width, int hri, int hriPosition) throws JposException;



    /**
     * Resolves ESC|#B to one byte array. Out-of-range numbers throw in strict mode and are clamped
     * to 1 or 20 otherwise, so ESC|0B prints slot 1 and ESC|25B slot 20.
     */
    private byte[] bitmapCommand(int number, boolean strictly) throws JposException
    {
        if (1 > number)
        {
            if (true == strictly)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and set bitmap number to 1.");
            }
            else
            {
                number = 1;
            }
        } 
        else if (20 < number)
        {
            if (true == strictly)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and set bitmap number to 20.");
            }
            else
            {
                number = 20;
            }
        }

        int byteLen = 0;
        byte[] tempCommand = null;

        byte[] outputData = null;
        int idx = 0;

        // When getCapNvBitImage is true, the 1-based number goes to nvBitImageCommand and the
        // stored slots and rotation are ignored.
        if (true == getCapNvBitImage())
        {
            tempCommand = nvBitImageCommand(number);
            outputData = new byte[tempCommand.length];
            System.arraycopy(tempCommand, 0, outputData, idx, tempCommand.length);
        }
        else
        {
            // Slots are 0-based, so number 1 reads index 0.
            number--;

            // A slot that setBitmap never loaded prints nothing.
            if (null == m_bitmapsNormalRotation[number])
            {
                return new byte[0];
            }

            // m_rotateBitmap, set through setRotatePrint, picks the upright or 180-degree
            // rendering; both were built by the same setBitmap call.
            if (POSPrinterConst.PTR_RP_NORMAL == m_rotateBitmap)
            {
                for (int i = 0; i < m_bitmapsNormalRotation[number].size(); i++)
                {
                    byteLen += ((byte[])m_bitmapsNormalRotation[number].get(i)).length;
                }

                // Two passes: the first sums piece lengths, the second copies the pieces end to
                // end. Pieces of 3 and 5 bytes give an 8-byte array with the 3-byte piece first.
                outputData = new byte[byteLen];

                for (int i = 0; i < m_bitmapsNormalRotation[number].size(); i++)
                {
                    tempCommand = (byte[])m_bitmapsNormalRotation[number].get(i);
                    System.arraycopy(tempCommand, 0, outputData, idx, tempCommand.length);
                    idx += tempCommand.length;
                }
            }
            else
            {
                // The 180-degree rendering is joined the same way.
                for (int i = 0; i < m_bitmaps180Rotation[number].size(); i++)
                {
                    byteLen += ((byte[])m_bitmaps180Rotation[number].get(i)).length;
                }

                outputData = new byte[byteLen];

                for (int i = 0; i < m_bitmaps180Rotation[number].size(); i++)
                {
                    tempCommand = (byte[])m_bitmaps180Rotation[number].get(i);
                    System.arraycopy(tempCommand, 0, outputData, idx, tempCommand.length);
                    idx += tempCommand.length;
                }
            }

        }

        return outputData;
    }

    /**
     * Loads an image into bitmap slot number (1-20). width must be positive or PTR_BM_ASIS. alignment
     * must be PTR_BM_LEFT, PTR_BM_CENTER, PTR_BM_RIGHT or non-negative.
     */
    public void setBitmap(int number, String fileName, int width, int alignment, int threshold) throws JposException
    {
        Image img = null;

        if (1 > number || 20 < number)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified bitmap number is invalid.");
        }
        else
        {
            // Converted to the 0-based index used by both slot arrays. Any exception thrown before
            // the assignments below leaves the slot's earlier bitmaps in place.
            number--;

            if (POSPrinterConst.PTR_BM_ASIS != width && 0 >= width)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is illegal.");
            }
            if (POSPrinterConst.PTR_BM_LEFT != alignment &&
                POSPrinterConst.PTR_BM_CENTER != alignment &&
                POSPrinterConst.PTR_BM_RIGHT != alignment &&
                0 > alignment)
            {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the alignment parameter is illegal.");
            }


            try
            {
                // When it is bmp extension, read by the BMP reading function.
                if(fileName.toLowerCase().endsWith(".bmp"))
                {
                    img = BMPImageProcessor.getImageFromBMPFile(fileName);
                }
                else
                {
                    img = new ImageIcon(fileName).getImage();
                    // a missing or unreadable file loads as an image without a size
                    if (0 > img.getWidth(null)) { throw new JposException(JposConst.JPOS_E_NOEXIST); }
                }
            }
            catch (Exception e)
            {
                // Every loading failure, including the inner JposException for an image without a
                // size and the NullPointerException from a null fileName, is reported as
                // JPOS_E_NOEXIST.
                throw new JposException(JposConst.JPOS_E_NOEXIST);
            }

            // Convert byte format
            m_bitmapsNormalRotation[number] = bitmapCommand(img, width, alignment, POSPrinterConst.PTR_RP_NORMAL, threshold);
            // Both renderings are made now so later rotation changes need no reload; if this
            // second call throws, the normal rendering above has already been replaced.
            m_bitmaps180Rotation[number] = bitmapCommand(img, width, alignment, POSPrinterConst.PTR_RP_ROTATE180, threshold);
        }
    }

    /**
     * Returns the pieces that bitmapCommand(int, boolean) later joins; setBitmap calls it once per
     * rotation with the same image, width, alignment and threshold.
     */
    public abstract List bitmapCommand(Image img, int width, int alignment, int rotateMode, int threshold) throws JposException;


    /**
     * Any location other than PTR_L_TOP yields the bottom logo.
     */
    private List getLogo(int logoType)
    {
        if (POSPrinterConst.PTR_L_TOP == logoType)
        {
            return m_topLogo;
        }
        else
        {
            return m_bottomLogo;
        }
    }

    /**
     * Stores the parsed commands for the top logo (PTR_L_TOP) or bottom logo (PTR_L_BOTTOM). Other
     * locations are ignored.
     */
    public void setLogo(int location, String data) throws JposException
    {
        // Logo sequences are cut out first; otherwise parsing below would copy the currently
        // stored logo into the new one.
        if (0 <= data.indexOf((char)0x1B + "|tL") || 0 <= data.indexOf((char)0x1B + "|bL"))
        {
            if (true == checkEscapeLogoPrint(data))
            {
                data = m_setLogoStrBuffer;
            }
        }

        if (POSPrinterConst.PTR_L_TOP == location)
        {
            // Station 0 adds no station select, and parsing runs non-strictly. Afterwards every
            // one-byte entry of 0x0F or 0x12 is removed from the stored list.
            m_topLogo = parseEscapeSequences(0, data, false);
            for (int i = 0; i < m_topLogo.size(); i++)
            {
                byte[] array = (byte[])m_topLogo.get(i);
                // Removing with i-- makes the next pass look at the element that moved into the
                // freed index; for [A, 0x0F, 0x12, B] both single bytes are removed, leaving [A,
                // B].
                if (1 == array.length && (0x0F == array[0] || 0x12 == array[0]))
                {
                    m_topLogo.remove(i--);
                }
            }
        }
        else if (POSPrinterConst.PTR_L_BOTTOM == location)
        {
            // The bottom logo is parsed and filtered the same way as the top one.
            m_bottomLogo = parseEscapeSequences(0, data, false);
            for (int i = 0; i < m_bottomLogo.size(); i++)
            {
                byte[] array = (byte[])m_bottomLogo.get(i);
                if (1 == array.length && (0x0F == array[0] || 0x12 == array[0]))
                {
                    m_bottomLogo.remove(i--);
                }
            }
        }
    }

    /**
     * The parse runs on these bytes, so sequences are found only where the result carries 0x1B,
     * '|', ASCII digits and command letters as single bytes of those values.
     */
    protected abstract byte[] getCharacterCodeBytes(String uniStr);

    protected abstract byte[] boldCommand();

    protected abstract byte[] boldCommandReversed();

    protected abstract byte[] justifyLeftCommand();

    protected abstract byte[] justifyCenterCommand();

    protected abstract byte[] justifyRightCommand();

    /**
     * ESC|#P passes isFeed false and ESC|#fP true; both default cutPer to 100 when no digits are
     * given.
     */
    public abstract byte[] paperCutCommand(int cutPer, boolean isFeed, boolean strictly) throws JposException;

    public abstract byte[] markFeedCommand(int kind) throws JposException;




    /**
     * Called in pairs with multipleWidthSetting before multipleHeightAndWidthCommand, as the
     * ESC|#C cases do, or alone by ESC|#vC.
     */
    protected abstract void multipleHeightSetting(int height, boolean isInitialMode) throws JposException;

    protected abstract void multipleWidthSetting(int width, boolean isInitialMode) throws JposException;

    /**
     * Takes no arguments, so the emitted size has to come from what the setting calls stored.
     */
    protected abstract byte[] multipleHeightAndWidthCommand() throws JposException;


    protected abstract byte[] feedLinesCommand(int lines, boolean strictly) throws JposException;


    protected abstract byte[] feedReverseCommand(int lines, boolean strictly) throws JposException;

    protected abstract byte[] reverseVideoCommand(boolean strictly) throws JposException;

    protected abstract byte[] reverseVideoCommandReversed(boolean strictly) throws JposException;


    /**
     * Receives -1 for ESC|uC, 0 for the reversed form and otherwise the given number.
     */
    protected abstract byte[] underlineCommand(int height, boolean strictly) throws JposException;


    /**
     * Gets 0 when ESC|uF carries no digits.
     */
    protected abstract byte[] feedUnitsCommand(int units, boolean strictly) throws JposException;

    /**
     * Gets 2 when ESC|rC carries no digits.
     */
    protected abstract byte[] alternateColorCommand(int color, boolean strictly) throws JposException;


    /**
     * Gets the 1-based bitmap number after clamping to 1 to 20.
     */
    protected abstract byte[] nvBitImageCommand(int imageNo);

    public abstract byte[] selectReceiptStationCommand();

    public abstract byte[] selectSlipStationCommand();

    /**
     * True makes ESC|#B use nvBitImageCommand rather than the slots filled by setBitmap.
     */
    protected abstract boolean getCapNvBitImage();


    // ****************************************************************************
    // **
    // ** Private Methods
    // **
    // ****************************************************************************

    private int byteArrayIndexOf(byte[] command, byte search)
    {
        // Returns the first index holding search, or -1 when none does; later occurrences are
        // never seen.
        int ret = -1;

        for (int i = 0; i < command.length; i++)
        {
            if (search == command[i])
            {
                ret = i;
                break;
            }
        }

        return ret;
    }

    /**
     * Parses command[start, start+len) as a decimal number. A field that is no number is reported
     * as an illegal request.
     */
    private int byteArrayParseInt(byte[] command, int start, int len) throws JposException
    {
        // If the range runs past the array, the copy error is swallowed and the zero bytes left
        // make parsing fail, so the field is reported as illegal. An empty field, as in "sh", has
        // length 0 and fails the same way.
        byte[] subCommand = new byte[len];
        try
        {
            System.arraycopy(command, start, subCommand, 0, len);
        }
        catch(Exception e) { }
        try
        {
            return Integer.parseInt(new String(subCommand));
        }
        catch(NumberFormatException e)
        {
            // A field without a number is malformed like one without its delimiter.
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and an error will occuers (barcode field).");
        }
    }


    // Removes the top/bottom logo escape sequences from data into m_setLogoStrBuffer.
    private boolean checkEscapeLogoPrint(String data)
    {
        int esc1 = 0;
        int esc2 = 0;
        char[] cdata = data.toCharArray();

        boolean hasLogo = false;

        String printStr = "";

        String str = null;

        int i = 0;

        // Scans each ESC| in turn, with i on the letter right after the bar.
        esc1 = data.indexOf((char)0x1B + "|");
        i = esc1 + 2;

        while (esc1 != -1)
        {
            switch(cdata[i])
            {
                case 'b':
                case 't':
                    i++;
                    // Only tL and bL are removed; tbC, bC and other sequences starting with those
                    // letters are skipped.
                    if('L' == cdata[i])
                    {
                        printStr = "";
                        hasLogo = true;

                        // The text before the ESC and the text after the L are joined, dropping
                        // the four characters ESC, '|', the letter and 'L'.
                        str = String.copyValueOf(cdata, 0, esc1);

                        if(data.length() > i + 1)
                        {
                            printStr =  String.copyValueOf(cdata, i + 1, cdata.length - i - 1);
                        }

                        m_setLogoStrBuffer = str + printStr;
                        cdata = m_setLogoStrBuffer.toCharArray();

                        // Marks that a removal happened so the scan restarts on the shortened text
                        // below.
                        esc2 = 1;

                        i++;
                        break;
                    }
                    esc1 = data.indexOf((char)0x1B + "|", i + 1);
                    i = esc1 + 2;
                    break;
                default:
                    esc1 = data.indexOf((char)0x1B + "|", i + 1);
                    i = esc1 + 2;
                    break;
            }

            // Ends the scan once i reaches the length of the string just searched; for "A" ESC
            // "|tL", i becomes 5 after the removal, equal to the length, and the buffer already
            // holds "A".
            if (data.length() <= i) break;

            // Restart the search on the data without the removed logo sequence
            if (1 == esc2)
            {
                // Restarting from the front of the shortened text finds the next ESC| at its new
                // position; "x" ESC "|bLy", left after removing a leading ESC|tL, becomes "xy".
                data = m_setLogoStrBuffer;
                esc1 = data.indexOf((char)0x1B + "|");
                i = esc1 + 2;
                esc2 = 0;
            }
        }

        // True only when at least one logo sequence was removed.
        if (true == hasLogo)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}

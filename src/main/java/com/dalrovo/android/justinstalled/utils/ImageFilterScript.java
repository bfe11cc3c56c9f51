/*
 * Runs a small arithmetic script, read from XML, over the channels of a bitmap no larger than
 * 144x144 pixels. parseScript turns each qualifying `exec` element into a FilterOperation and
 * wraps the list in a FilterProgram, which allocates the float plane buffers once. applyScript
 * splits the bitmap's ARGB pixels into the image plane set and runs each operation in order,
 * writing into either the auxiliary ('B') or the output ('O') plane set. It then clamps the output
 * planes to 0..255 and packs them into a new bitmap. The program's buffers are reused on every
 * call, so one program shared by concurrent calls would share the same arrays.
 */
package com.dalrovo.android.justinstalled.utils;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public abstract class ImageFilterScript {
    
    /**
     * Scans the operations once so FilterProgram allocates only the optional buffers that
     * applyScript will index. The auxiliary set is needed whenever an operation reads from it
     * (channel 1) or writes to it (dest 1), since both the weighted mean and single-plane reads
     * index auxPlanes. Per-set mean buffers are needed only for srcType 1; the srcType 0 scalar
     * needs no buffer.
     */
    static class BufferRequirements {
        final boolean usesAuxPlanes;
        final boolean needsMeanPlanes;
        final boolean needsMeanAux;
        final boolean needsMeanWork;
        
        BufferRequirements(List operations) {
            super();
            boolean auxUsed = false;
            boolean meanPlanesUsed = false;
            boolean meanAuxUsed = false;
            boolean meanWorkUsed = false;
            for (FilterOperation op : (List<FilterOperation>) operations) {
                // Kind 0 means no operation letter was recognised; applyScript skips such
                // operations too, so they must not trigger allocation.
                if (op.kind == 0) {
                    continue;
                }
                
                int channel = op.channel;
                if (channel == 1 || op.dest == 1) {
                    auxUsed = true;
                }
                
                if (op.srcType == 1) {
                    if (channel == 0) {
                        meanPlanesUsed = true;
                    } else if (channel == 1) {
                        meanAuxUsed = true;
                    } else if (channel == 2) {
                        meanWorkUsed = true;
                    }
                }
            }
            this.usesAuxPlanes = auxUsed;
            this.needsMeanPlanes = meanPlanesUsed;
            this.needsMeanAux = meanAuxUsed;
            this.needsMeanWork = meanWorkUsed;
        }
    }
    
    /**
     * One decoded `exec` step. kind is 1 write, 2 multiply, 3 divide, 4 add or 5 subtract. dest is
     * 1 for the auxiliary set or 2 for the output set, and src is the index (0..3 for A, R, G, B)
     * of the plane written within dest. channel picks the source set (0 image, 1 auxiliary, 2
     * output). srcType is 0 weighted-mean scalar, 1 per-pixel average plane, 2 single plane
     * srcIndex, or 3 constant.
     */
    static class FilterOperation {
        final int dest;
        final float constant;
        final int kind;
        final int channel;
        final int src;
        final int srcType;
        final int srcIndex;
        
        /**
         * The third argument lands in src; parseOperation passes the destination plane index
         * there.
         */
        FilterOperation(int kind, int dest, int src, int channel, int srcType, int srcIndex, float constant) {
            super();
            this.kind = kind;
            this.dest = dest;
            this.src = src;
            this.channel = channel;
            this.srcType = srcType;
            this.srcIndex = srcIndex;
            this.constant = constant;
        }
    }
    
    /**
     * Holds the parsed operations together with every scratch buffer applyScript uses. Buffers
     * persist between calls, so auxiliary and output planes that a script never writes keep their
     * values from the previous run, and are zero on the first run.
     */
    static class FilterProgram {
        final float[] meanAuxPlanes;
        final int[] pixels;
        final BufferRequirements requirements;
        final float[][] planes;
        final List ops;
        final float[] meanPlanes;
        final float[] meanWorkPlanes;
        final float[][] auxPlanes;
        final float[][] workPlanes;
        
        // buffers are sized for images of at most 144x144 pixels
        FilterProgram(List operations) {
            super();
            this.ops = operations;
            this.requirements = new BufferRequirements(operations);
            // pixels serves first as the getPixels input and later as the packing buffer for the
            // result.
            this.pixels = new int[20736];
            this.planes = new float[4][20736];
            this.workPlanes = new float[4][20736];
            // Optional buffers stay null unless BufferRequirements found an operation that touches
            // them.
            if(this.requirements.usesAuxPlanes) {
                this.auxPlanes = new float[4][20736];
            }
            else {
                this.auxPlanes = ((float[][])null);
            }
            
            if(this.requirements.needsMeanPlanes) {
                this.meanPlanes = new float[20736];
            }
            else {
                this.meanPlanes = ((float[])null);
            }
            
            if(this.requirements.needsMeanAux) {
                this.meanAuxPlanes = new float[20736];
            }
            else {
                this.meanAuxPlanes = ((float[])null);
            }
            
            if(this.requirements.needsMeanWork) {
                this.meanWorkPlanes = new float[20736];
            }
            else {
                this.meanWorkPlanes = ((float[])null);
            }
        }
    }
    
    public ImageFilterScript() {
        super();
    }
    
    /**
     * Returns the input bitmap itself when it has more pixels than the buffers hold; for example
     * 145x145 gives 21025, which is over 20736. Otherwise it splits, runs the operations, packs,
     * and builds a new bitmap.
     */
    public static Bitmap applyScript(Bitmap bitmap, FilterProgram program) {
        List ops = program.ops;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int count = width * height;
        if(count > 20736) {
            return bitmap;
        }
        
        int[] pixels = program.pixels;
        float[][] planes = program.planes;
        float[][] auxPlanes = program.auxPlanes;
        float[][] workPlanes = program.workPlanes;
        float[] meanPlanes = program.meanPlanes;
        float[] meanAuxPlanes = program.meanAuxPlanes;
        float[] meanWorkPlanes = program.meanWorkPlanes;
        // Row stride is width, so pixel (x, y) sits at p = y * width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // split ARGB pixels into planes: 0 alpha, 1 red, 2 green, 3 blue
        for(int p = 0; p < count; ++p) {
            int pixel = pixels[p];
            planes[3][p] = ((float)(pixel & 255));
            planes[2][p] = ((float)(pixel >> 8 & 255));
            planes[1][p] = ((float)(pixel >> 16 & 255));
            planes[0][p] = ((float)(pixel >> 24 & 255));
        }
        
        // target, sourcePlane and scalar carry over between operations, and each operation
        // reassigns whichever one it uses. The six flags cache derived sources. The image-set
        // values are computed at most once per call because the image planes are never written.
        float[] target = null;
        float planesMean = 0f;
        float[] sourcePlane = null;
        float auxMean = 0f;
        float workMean = 0f;
        float scalar = 0f;
        boolean planesMeanValid = false;
        boolean auxMeanValid = false;
        boolean workMeanValid = false;
        boolean planesAverageValid = false;
        boolean auxAverageValid = false;
        boolean workAverageValid = false;
        for(FilterOperation op : (List<FilterOperation>) ops) {
            if(op.kind == 0) {
                continue;
            }
            
            // source is the alpha-weighted mean of a plane set
            if(op.srcType == 0) {
                int channel = op.channel;
                if(channel == 0) {
                    if(!planesMeanValid) {
                        // For two pixels with alpha 255, colour average 100 and alpha 0, colour
                        // average 200, the mean is 100, because the transparent pixel carries no
                        // weight.
                        planesMean = ImageFilterScript.weightedMean(planes, count);
                        planesMeanValid = true;
                    }
                    scalar = planesMean;
                }
                else if(channel == 1) {
                    if(!auxMeanValid) {
                        auxMean = ImageFilterScript.weightedMean(auxPlanes, count);
                        auxMeanValid = true;
                    }
                    scalar = auxMean;
                }
                else if(channel == 2) {
                    if(!workMeanValid) {
                        workMean = ImageFilterScript.weightedMean(workPlanes, count);
                        workMeanValid = true;
                    }
                    scalar = workMean;
                }
            }
            
            // source is the per-pixel average of the color planes
            if(op.srcType == 1) {
                int channel = op.channel;
                if(channel == 0) {
                    if(!planesAverageValid) {
                        // Fills meanPlanes with the unweighted colour average of each image pixel,
                        // computed only on first use in this call.
                        ImageFilterScript.averagePlanes(meanPlanes, planes, count);
                        planesAverageValid = true;
                    }
                    sourcePlane = meanPlanes;
                }
                else if(channel == 1) {
                    if(!auxAverageValid) {
                        ImageFilterScript.averagePlanes(meanAuxPlanes, auxPlanes, count);
                        auxAverageValid = true;
                    }
                    sourcePlane = meanAuxPlanes;
                }
                else if(channel == 2) {
                    if(!workAverageValid) {
                        ImageFilterScript.averagePlanes(meanWorkPlanes, workPlanes, count);
                        workAverageValid = true;
                    }
                    sourcePlane = meanWorkPlanes;
                }
            }
            
            int srcType = op.srcType;
            // source is a single plane
            if(srcType == 2) {
                int channel = op.channel;
                if(channel == 0) {
                    // sourcePlane aliases the live array, so an operation whose source and target
                    // are the same plane reads values as they change; multiplying OR by OR squares
                    // each value.
                    sourcePlane = planes[op.srcIndex];
                }
                else if(channel == 1) {
                    sourcePlane = auxPlanes[op.srcIndex];
                }
                else if(channel == 2) {
                    sourcePlane = workPlanes[op.srcIndex];
                }
            }
            
            if(srcType == 3) {
                scalar = op.constant;
            }
            
            // parseOperation only produces dest 1 or 2, so target is always reassigned before use.
            if(op.dest == 1) {
                target = auxPlanes[op.src];
            }
            
            if(op.dest == 2) {
                target = workPlanes[op.src];
            }
            
            // Exactly one of these is true for srcType 0..3.
            boolean scalarSource = srcType == 0 || srcType == 3;
            boolean planeSource = srcType == 1 || srcType == 2;
            switch(op.kind) {
                case 1: {
                    if(scalarSource) {
                        // Fills the whole 20736-entry buffer, although only the first count
                        // entries are read later.
                        Arrays.fill(target, scalar);
                    }
                    
                    if(planeSource) {
                        System.arraycopy(sourcePlane, 0, target, 0, count);
                    }
                    break;
                }
                case 2: {
                    if(scalarSource) {
                        for(int p = 0; p < count; ++p) {
                            target[p] *= scalar;
                        }
                    }
                    
                    if(planeSource) {
                        for(int p = 0; p < count; ++p) {
                            target[p] *= sourcePlane[p];
                        }
                    }
                    break;
                }
                case 3: {
                    if(scalarSource) {
                        // Division by a scalar becomes multiplication by its reciprocal, so a
                        // scalar of 4 multiplies by 0.25. A scalar of 0 gives Infinity, which the
                        // int cast in packing turns into Integer.MAX_VALUE and then clamps to 255.
                        // Overwriting scalar does not compound, since each scalar operation
                        // reloads it from the cached mean or the constant.
                        scalar = 1f / scalar;
                        for(int p = 0; p < count; ++p) {
                            target[p] *= scalar;
                        }
                    }
                    
                    if(planeSource) {
                        for(int p = 0; p < count; ++p) {
                            // A zero divisor gives Infinity, or NaN for 0/0; packing casts NaN to
                            // 0.
                            target[p] /= sourcePlane[p];
                        }
                    }
                    break;
                }
                case 4: {
                    if(scalarSource) {
                        for(int p = 0; p < count; ++p) {
                            target[p] += scalar;
                        }
                    }
                    
                    if(planeSource) {
                        for(int p = 0; p < count; ++p) {
                            target[p] += sourcePlane[p];
                        }
                    }
                    break;
                }
                case 5: {
                    if(scalarSource) {
                        for(int p = 0; p < count; ++p) {
                            target[p] -= scalar;
                        }
                    }
                    
                    if(planeSource) {
                        for(int p = 0; p < count; ++p) {
                            target[p] -= sourcePlane[p];
                        }
                    }
                    break;
                }
            }
            
            // the written plane set changed, so its cached means are stale
            if(op.dest == 1) {
                auxMeanValid = false;
                auxAverageValid = false;
            }
            else if(op.dest == 2) {
                workMeanValid = false;
                workAverageValid = false;
            }
        }
        
        // Only the output set reaches the result, so a script must write there for the image to
        // change.
        for(int p = 0; p < count; ++p) {
            // The cast truncates toward zero, so 254.9 becomes 254, -0.7 becomes 0 and NaN becomes
            // 0; the clamps below then bound it to 0..255.
            int alpha = (int)workPlanes[0][p];
            int red = (int)workPlanes[1][p];
            int green = (int)workPlanes[2][p];
            int blue = (int)workPlanes[3][p];
            if(alpha > 255) {
                alpha = 255;
            }
            else if(alpha < 0) {
                alpha = 0;
            }
            
            if(red > 255) {
                red = 255;
            }
            else if(red < 0) {
                red = 0;
            }
            
            if(green > 255) {
                green = 255;
            }
            else if(green < 0) {
                green = 0;
            }
            
            if(blue > 255) {
                blue = 255;
            }
            else if(blue < 0) {
                blue = 0;
            }
            
            // Puts alpha in bits 24-31, red in 16-23, green in 8-15 and blue in 0-7, the same
            // layout the split loop read.
            pixels[p] = ((alpha << 8 | red) << 8 | green) << 8 | blue;
        }
        
        // Falls back to ARGB_8888 when the source bitmap reports no config.
        Bitmap result = Bitmap.createBitmap(pixels, width, height, bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : bitmap.getConfig());
        // 160 is medium density, set whatever the density of the input bitmap.
        result.setDensity(160);
        return result;
    }
    
    /**
     * Writes the plain mean of planes 1..3 into out for the first count pixels and ignores alpha;
     * R 30, G 60, B 90 gives 60.
     */
    private static void averagePlanes(float[] out, float[][] planes, int count) {
        int p;
        for(p = 0; p < count; ++p) {
            out[p] = (planes[1][p] + planes[2][p] + planes[3][p]) / 3f;
        }
    }
    
    /**
     * Builds a program from every `exec` start tag that has exactly three attributes. Any
     * exception while reading discards everything parsed so far and returns null. Each successful
     * call allocates a new set of buffers.
     */
    public static FilterProgram parseScript(XmlPullParser parser) {
        List<FilterOperation> operations = new LinkedList<>();
        try {
            int eventType;
            // In XmlPullParser, 1 is END_DOCUMENT and 2 is START_TAG. Iteration starts from the
            // parser's current event and runs to the end of the document.
            for(eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                if((eventType == 2) && (parser.getName().compareTo("exec") == 0)) {
                    // Attributes are read by position, not by name, as target, operation and
                    // source. For example, attribute values "OR", "M", "0.5" halve the output red
                    // plane.
                    if(parser.getAttributeCount() == 3) {
                        FilterOperation operation = ImageFilterScript.parseOperation(parser.getAttributeValue(0), parser.getAttributeValue(1), parser.getAttributeValue(2));
                        if(operation == null) {
                            continue;
                        }
                        
                        operations.add(operation);
                    }
                }
            }
        }
        catch(Exception e) {
            return null;
        }
        
        return new FilterProgram(operations);
    }
    
    /**
     * Decodes one step. Only the first character of the operation counts: W, M, D, A or S. The
     * target is B or O followed by A, R, G or B. The source is a constant, or I, B or O followed
     * by A, R, G, B (a single plane), H (alpha-weighted mean) or I (per-pixel average). The
     * defaults are kind 0, output set, plane 0, image set and single plane 0.
     */
    private static FilterOperation parseOperation(String target, String operation, String source) {
        int kind = 0;
        int dest = 2;
        int destIndex = 0;
        int channel = 0;
        int srcType = 2;
        int srcIndex = 0;
        float constant = 0f;
        try {
            // "Multiply" and "M" both give kind 2; an unknown letter leaves kind 0, and the
            // operation is then skipped.
            switch(operation.charAt(0)) {
                case 'W': {
                    kind = 1;
                    break;
                }
                case 'M': {
                    kind = 2;
                    break;
                }
                case 'D': {
                    kind = 3;
                    break;
                }
                case 'A': {
                    kind = 4;
                    break;
                }
                case 'S': {
                    kind = 5;
                    break;
                }
                default: {
                    throw new Exception();
                }
            }
            
            switch(target.charAt(0)) {
                case 'B': {
                    dest = 1;
                    break;
                }
                case 'O': {
                    dest = 2;
                    break;
                }
                default: {
                    throw new Exception();
                }
            }
            
            switch(target.charAt(1)) {
                case 'A': {
                    destIndex = 0;
                    break;
                }
                case 'R': {
                    destIndex = 1;
                    break;
                }
                case 'G': {
                    destIndex = 2;
                    break;
                }
                case 'B': {
                    destIndex = 3;
                    break;
                }
                default: {
                    throw new Exception();
                }
            }
            
            switch(source.charAt(0)) {
                case 'B': {
                    channel = 1;
                    break;
                }
                case 'I': {
                    channel = 0;
                    break;
                }
                case 'O': {
                    channel = 2;
                    break;
                }
                // A source such as "X" makes parseFloat throw, which leaves srcType 2, channel 0
                // and srcIndex 0, so the source becomes the image alpha plane.
                default: {
                    // anything else is a numeric constant
                    constant = Float.parseFloat(source);
                    srcType = 3;
                    break;
                }
            }
            
            // A constant needs no second character; for a plane set, the second character picks a
            // single plane or one of the two derived sources.
            if(srcType != 3) {
                switch(source.charAt(1)) {
                    case 'A': {
                        srcIndex = 0;
                        break;
                    }
                    case 'R': {
                        srcIndex = 1;
                        break;
                    }
                    case 'G': {
                        srcIndex = 2;
                        break;
                    }
                    case 'B': {
                        srcIndex = 3;
                        break;
                    }
                    case 'H': {
                        srcType = 0;
                        break;
                    }
                    case 'I': {
                        srcType = 1;
                        break;
                    }
                    default: {
                        throw new Exception();
                    }
                }
            }
        }
        catch(Exception e) {
            // malformed attributes keep whatever was parsed so far
        }
        
        // Always returns an operation, even when parsing stopped early.
        return new FilterOperation(kind, dest, destIndex, channel, srcType, srcIndex, constant);
    }
    
    /**
     * Returns the sum over p of alpha * (R + G + B) / 3 divided by the sum of alpha, accumulated
     * in double to limit rounding over up to 20736 pixels. When every alpha is zero this is 0/0,
     * so the result is NaN.
     */
    private static float weightedMean(float[][] planes, int count) {
        int p;
        double weight = 0.0;
        double sum = 0.0;
        for(p = 0; p < count; ++p) {
            float alpha = planes[0][p];
            sum += (double)((planes[1][p] + planes[2][p] + planes[3][p]) * alpha / 3f);
            weight += (double)alpha;
        }
        
        return ((float)(sum / weight));
    }
}

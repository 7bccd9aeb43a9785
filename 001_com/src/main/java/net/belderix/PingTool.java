/*
 * Runs the system ping command a fixed number of times and returns either the raw output, when a
 * source address for the first reply is found, or a short cannot-resolve message.
 */
package net.belderix;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTool
{

    // 匹配首个icmp回应的来源地址
    private final static String PING_PATTERN = "(?<=from ).*(?=: icmp_seq=1 ttl=)";
    private final int pingCount;

    public PingTool(int pingCount)
    {
        this.pingCount = pingCount;
    }

    private String runPing(final String host)
    {
        String result = "";
        Process process = null;
        BufferedReader reader = null;
        try
        {
            process = Runtime.getRuntime().exec("ping -c " + pingCount + " " + host);

            // Stdout is read to the end before waitFor, so the process cannot stall on a full
            // output pipe.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String lineString;
            while ((lineString = reader.readLine()) != null)
            {
                // Lines are joined with no separator, so the pattern is matched against one long
                // string.
                result += lineString;
            }
            reader.close();

            process.waitFor();
        } catch (IOException e)
        {
            LOG.e(e);
        } catch (InterruptedException e)
        {
            LOG.e(e);
        } finally
        {
            try
            {
                if (reader != null)
                {
                    reader.close();
                }

                // If exec itself failed, process is null, the exception from destroy is swallowed,
                // and the empty result is returned.
                process.destroy();
            } catch (Exception e)
            {
            }
        }
        return result;
    }

    public String ping(final String host)
    {
        final StringBuilder buffer = new StringBuilder(500);
        String pingOutput = runPing(host);
        Pattern pattern = Pattern.compile(PING_PATTERN);
        Matcher matcher = pattern.matcher(pingOutput);

        // A match returns the whole output; empty output, as when exec failed, reports Unknown
        // host; any other output with no first reply reports Timeout.
        if (matcher.find())
        {
            buffer.append(pingOutput);
        } else if (pingOutput.length() == 0)
        {
            String unknown1 = "ping: cannot resolve " + host + ": Unknown host";
            buffer.append(unknown1);
        } else
        {
            String timeout = "ping: cannot resolve " + host + ": Timeout";
            buffer.append(timeout);
        }

        return buffer.toString();
    }
}

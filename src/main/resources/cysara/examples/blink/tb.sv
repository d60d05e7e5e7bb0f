`timescale 1ns / 1ps

// Runs the blinker with a short half period, checks that the LED toggles and
// writes the waveform to simulation.vcd.
module tb;
    reg clk = 1'b0;
    wire led;
    integer toggles = 0;

    top #(.HALF_PERIOD(4)) dut (.clk(clk), .led(led));

    // 50 MHz: 20 ns period.
    always #10 clk = ~clk;

    always @(led) toggles = toggles + 1;

    initial begin
        $dumpfile("simulation.vcd");
        $dumpvars(0, tb);
        repeat (40) @(posedge clk);
        if (toggles < 8) begin
            $display("FAIL: led toggled %0d times", toggles);
            $fatal(1);
        end
        $display("PASS: led toggled %0d times", toggles);
        $finish;
    end
endmodule

`timescale 1ns/1ps
module blink_tb;
    logic clk = 0;
    wire led;
    blink #(.WIDTH(4)) dut (.clk(clk), .led(led));
    always #5 clk = ~clk;
    initial begin
        $dumpfile("blink_tb.vcd");
        $dumpvars(0, blink_tb);
        repeat (8) @(posedge clk);
        #1 if (led !== 1'b1) $fatal(1, "led should be on after 8 clocks");
        repeat (8) @(posedge clk);
        #1 if (led !== 1'b0) $fatal(1, "led should be off after 16 clocks");
        $display("PASS");
        $finish;
    end
endmodule
